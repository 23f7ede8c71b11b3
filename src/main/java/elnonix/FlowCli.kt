/*
 * Drives one command-line flow run from options to an exit code. run leases a device when the
 * options carry no ticket. runFlow loads the flow bundle and runs inside a secret-redaction scope
 * that rewrites exception messages. runWithMocks applies the bundle preset and may start an
 * embedded mock server. execute builds the plan, emits run events and creates one driver per
 * planned unit, then either hands off to the matrix runner or runs the units and writes the
 * summary, JUnit and coverage artifacts. Resources close in reverse order: artifact writer, mock
 * server, dynamic bundle and redaction scope, then the leased device.
 */
package elnonix

import ge.devtool.app.e2e.engine.E2eFlowExecutor
import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.SecretRedaction
import java.io.File

/**
 * The default driver factories are built from the mode, fallback and logger parameters declared
 * above them, so passing another mode also changes the default factory; a factory passed directly
 * ignores those settings, though the mode names still feed the cache key in createDriver.
 */
internal class FlowCli(
    private val planner: FlowPlanner = FlowPlanner(),
    private val deviceProvider: DeviceProvider = DeviceProvider.standard(),
    private val storage: DeviceStore = DeviceStore(),
    private val environment: HostEnvironment = HostEnvironment(),
    private val androidDriverMode: AndroidDriverMode = AndroidDriverMode.DEFAULT,
    private val iosDriverMode: IosDriverMode = IosDriverMode.DEFAULT,
    private val androidAutoFallback: Boolean = true,
    private val iosFallback: Runner.RunnerSettings = Runner.RunnerSettings(
        true,
        "Add the Dev Scenario SDK to the app, or pass --ios-driver-mode wda to skip this check.",
    ),
    private val logger: ConsoleLog = ConsoleLog.standard(),
    private val androidDriverFactory: (String?, String?, LocalScreenshotTarget?, Long?) -> Driver =
        AndroidDriverFactory(androidDriverMode, androidAutoFallback, logger::detail)::create,
    private val iosDriverFactory: (String?, LocalScreenshotTarget?, Boolean, Long?, SessionConfig) -> Driver =
        IosDriverProvider(iosDriverMode, iosFallback, logger::detail)::createDriver,
    private val clock: () -> Long? = { System.currentTimeMillis() },
    private val driverCache: DriverCache? = null,
    private val onEvent: (MatrixEvent) -> Unit = {},
    private val onOutput: (File) -> Unit = {},
    private val eventSink: MockEventSink = NoopMockEventSink,
) {
    // One resolver over storage and environment serves flow loading, mock setup and planning, so
    // all three see the same device list.
    private val deviceResolver = DeviceResolver(storage, environment)

    /** Runs one flow, leasing a device first when the options name none. */
    fun run(options: CliOptions, context: RedactingLogger): Int {
        // A device is leased only when the options name no ticket; a given ticket is used as is
        // and never released here.
        val leasedDevice = if (options.runTicket == null) deviceProvider.acquire() else null
        return try {
            val effective = if (leasedDevice != null) options.copy(
                runTicket = leasedDevice,
            ) else options
            runFlow(effective, context)
        } finally {
            // Runs in finally, so the leased device returns to the provider even when the flow
            // throws.
            leasedDevice?.let(deviceProvider::release)
        }
    }

    private fun runFlow(options: CliOptions, context: RedactingLogger): Int {
        val flow = File(options.flowPath)
        // In runs mode the bundle comes from the given runs and the flow file is never read;
        // otherwise the file is loaded with device lookup from the resolver.
        val bundle = options.runs?.let(FlowLoader::forRuns)
            ?: FlowLoader.load(flow, options, logger, deviceResolver::devicesFor)
        // The scope is opened before the executor is built so secrets registered through
        // redactor::register during the run are known when failure messages are redacted.
        return SecretRedaction.openScope().use { redactor ->
            bundle.dynamic.use { _ ->
                try {
                    runWithMocks(
                        options,
                        bundle,
                        context,
                        E2eFlowExecutor(
                            clock,
                            options.isCancelled,
                            NetworkPolicies.current(),
                            redactor::register,
                            SecretResolver::resolve,
                            signInProvider(options, flow),
                            httpMockSource(options, flow),
                        ),
                    )
                } catch (error: FlowFailure) {
                    // The rethrown exception keeps the failure code and the original stack trace
                    // with only the message redacted; exception types other than these three
                    // propagate unchanged.
                    throw FlowFailure(redactor.redact(error.message.orEmpty()), error.code).also { it.stackTrace = error.stackTrace }
                } catch (error: IllegalArgumentException) {
                    throw IllegalArgumentException(redactor.redact(error.message.orEmpty())).also { it.stackTrace = error.stackTrace }
                } catch (error: IllegalStateException) {
                    throw IllegalStateException(redactor.redact(error.message.orEmpty())).also { it.stackTrace = error.stackTrace }
                }
            }
        }
    }

    private fun signInProvider(
        options: CliOptions,
        flow: File,
    ): SignInProvider {
        // Without a sign-in root the executor gets a provider that supplies nothing.
        val evidenceRoot = signInRoot(options, flow) ?: return SignInProvider.none()
        return FileSignInProvider(evidenceRoot)
    }

    private fun httpMockSource(
        options: CliOptions,
        flow: File,
    ): HttpMockSource {
        val httpMockRoot = options.hostFilesRoot?.let(::File)
        // In runs mode the host files root is used directly; otherwise the repository root is
        // searched from the flow file with that root as a hint, and no root at all disables HTTP
        // mocks.
        val repositoryRoot = if (options.runs != null) {
            httpMockRoot
        } else {
            FlowLoader.findRoot(flow, httpMockRoot)
        } ?: return HttpMockSource.none()
        // A blank artifact root counts as absent, so the credential lookup below then yields null
        // for every name.
        val credentialsRoot = options.artifactRoot?.takeIf { it.isNotBlank() }?.let(::File)
        return FileHttpMockSource(
            repositoryRoot,
            options.httpMockSet,
            { name: String ->
                credentialsRoot?.let { root ->
                    ArtifactWriter.screenshotsIn(root, name).let { found -> MockCredential(found.directory, found.artifactPrefix) }
                }
            },
        )
    }

    // The host files root wins; the flow's base directory is the fallback only outside runs mode,
    // so runs mode without a host root gets no sign-in provider.
    private fun signInRoot(options: CliOptions, flow: File): File? =
        options.hostFilesRoot?.let(::File)
            ?: if (options.runs == null) FlowLoader.baseDirectory(flow) else null

    private fun runWithMocks(
        options: CliOptions,
        bundle: ResolvedInput,
        context: RedactingLogger,
        flowExecutor: E2eFlowExecutor,
    ): Int {
        // Applies the bundle's option patch, then starts the embedded mock server when the
        // bundle selects mock groups; devices reach it through DEVTOOL_MOCK_BASE_URL.
        val resolvedOptions = bundle.preset?.applyTo(options) ?: options
        // True only when the bundle has mock groups, iOS is a requested platform and at least one
        // iOS device resolves; an Android-only run with mock groups still starts the server but
        // leaves iOS simulators out.
        val activeMocks = bundle.mockGroups.isNotEmpty() &&
            resolvedOptions.platform.platforms.contains(Platform.IOS) &&
            deviceResolver.devicesFor(setOf(DevicePlatform.IOS)).isNotEmpty()
        // Whether the server starts depends only on the bundle having mock groups;
        // resolvedOptions.withMocks changes just the log wording below.
        val embeddedMock = if (bundle.mockGroups.isNotEmpty()) {
            EmbeddedMockServer(
                bundle.mockGroups,
                deviceResolver.devicesFor(setOf(DevicePlatform.ANDROID)).map { attachedDevice -> attachedDevice.id() },
                logger::info,
                bundle.networkMocks,
                bundle.runs.flatMap { unit -> unit.selections }.toSet(),
                eventSink,
                includeIosSimulators = activeMocks,
                scopedMocks = bundle.scopedMocks,
            )
        } else {
            null
        }
        try {
            val effectiveOptions = if (embeddedMock != null) {
                // Adding the pair to the map replaces any existing DEVTOOL_MOCK_BASE_URL the
                // options already carried.
                resolvedOptions.copy(envVars = resolvedOptions.envVars + ("DEVTOOL_MOCK_BASE_URL" to embeddedMock.baseUrl()))
            } else {
                resolvedOptions
            }
            embeddedMock?.let { mock ->
                val why = if (resolvedOptions.withMocks) "" else "; on because the run selects mock groups, --no-mocks turns it off"
                val iosPart = if (activeMocks) "its Android devices and iOS simulators" else "its Android devices"
                logger.info("[mocks] embedded mock server at ${mock.baseUrl()} on the host, $iosPart (DEVTOOL_MOCK_BASE_URL)$why")
            }
            // onOutput hears about the artifact directory before the writer opens it, and only for
            // a non-blank root.
            effectiveOptions.artifactRoot?.takeIf { it.isNotBlank() }?.let { artifactRoot ->
                onOutput(File(artifactRoot))
            }
            // The writer may be null when there is no artifact root; execute's result is returned
            // after the writer is closed.
            return ArtifactWriter.open(effectiveOptions.artifactRoot).use { evidenceStore ->
                execute(effectiveOptions, context, evidenceStore, bundle, flowExecutor, embeddedMock)
            }
        } finally {
            // The mock server closes after the artifact writer and also when execution throws.
            embeddedMock?.close()
        }
    }

    private fun execute(
        options: CliOptions,
        context: RedactingLogger,
        evidenceStore: ArtifactWriter?,
        bundle: ResolvedInput,
        flowExecutor: E2eFlowExecutor,
        embeddedMock: EmbeddedMockServer?,
    ): Int {
        // With an evidence store every logged event is also appended to it; without one the
        // caller's logger is used unchanged.
        val flowContext = evidenceStore?.let { store -> context.withListener(store::appendEvent) } ?: context
        val staticSession = buildPlan(options, bundle)
        val timing = TimingRecorder(logger::trace)
        val coverage =
            if (options.coverage) {
                CoverageCollector(logger::detail)
            } else {
                null
            }
        // Stays null without a driver cache, so the runner gets no logical key lookup.
        val logicalKeyFor = driverCache?.let { cache ->
            { staticStep: PlannedUnit ->
                cache.settingsFor(staticStep.platform(), staticStep.device()?.id())
            }
        }
        val runner = FlowRunner(
            staticSession,
            planner,
            options,
            bundle.sourcePaths,
            flowExecutor,
            flowContext::logEvent,
            timing,
            clock,
            coverage,
            logger::detail,
            logicalKeyFor,
            { staticStep: PlannedUnit ->
                if (embeddedMock != null) {
                    embeddedMock.bindingFor(staticStep.device()?.id(), staticStep.platform() == Platform.ANDROID)
                } else {
                    staticStep.device()?.id()?.let { deviceId -> options.mockScope?.invoke(deviceId) }
                }
            },
        )
        // Units are prepared before RunStarted because the planned step count below is taken from
        // the prepared runs.
        val units = runner.prepare(bundle.runs)
        val flowStartedAt = clock()
        val planned = staticSession.runName
        val plannedUnits = staticSession.partition
        // For example, prepared units holding 3 and 2 steps give 5 planned steps.
        val plannedSteps = units.sumOf { it.run.units.size }
        val plannedDevices = staticSession.units.size
        flowContext.logEvent(
            RunStarted(planned, flowStartedAt, plannedUnits, plannedSteps, plannedDevices),
        )
        // Each plan unit gets its own UnitPlanned event with its own clock reading.
        staticSession.units.forEach { plannedUnit ->
            flowContext.logEvent(
                UnitPlanned(staticSession.runName, clock(), plannedUnit),
            )
        }
        // Drivers for every unit are created before the mutation branch, so matrix mode uses them
        // too, and a unit with no device throws here before any step runs.
        val driverProvider = createDrivers(staticSession, options, evidenceStore)

        // Matrix mode returns early, so timing output, the run summary, JUnit XML and coverage are
        // not written for it.
        options.mutation?.let { spec ->
            return runMatrix(
                spec,
                options,
                staticSession,
                MatrixInputs(driverProvider, units, runner::stepFor, flowExecutor),
                flowContext,
                evidenceStore,
            )
        }

        val completedUnits = runner.execute(units, driverProvider)
        val runs = completedUnits.flatMap { unit -> unit.runs().values }

        // The failure-derived exit code is both the method's result and the value reported in
        // RunFinished.
        val failures = FlowRunner.exitCode(completedUnits)
        val completedAt = clock()
        flowContext.logEvent(finishedEvent(runs, staticSession.runName, failures, completedAt))

        printTiming(options, timing)

        // Duration is null when either clock reading is null, since the injected clock may return
        // null.
        val plannedDuration = if (flowStartedAt != null && completedAt != null) completedAt - flowStartedAt else null
        val runReport = RunSummary.from(staticSession, runs, failures, plannedDuration, timing.totals())
        // A single run supplies the suite name; otherwise the flow file name without extension is
        // used, so login.yaml becomes login.
        val suiteName = bundle.runs.singleOrNull()?.name ?: File(options.flowPath).nameWithoutExtension
        val testReport = runReport.copy(
            startedAt = flowStartedAt,
            suiteName = suiteName,
            flowFile = options.flowPath.takeIf { options.runs == null }?.let { flowRef -> File(flowRef).absolutePath },
            targets = TargetSummaries.from(units, completedUnits),
        )
        evidenceStore?.writeRunSummary(testReport)
        evidenceStore?.writeJunitXml(testReport)
        // Coverage is written last and only when --coverage created a collector.
        coverage?.let { collector -> writeCoverage(collector, evidenceStore) }
        return failures
    }

    /** Writes the collected coverage to the evidence store, or warns when there is none. */
    private fun writeCoverage(collector: CoverageCollector, evidenceStore: ArtifactWriter?) {
        val bundle = collector.bundle()
        if (evidenceStore == null) {
            logger.detail("[coverage] not written: --coverage needs --artifact-root")
            return
        }
        evidenceStore.writeCoverageReport(bundle)
        val unitCount = bundle.units().size
        // Screens are summed across units, so a screen seen in two units counts twice.
        val screenCount = bundle.units().sumOf { it.coverage().screens().size }
        logger.detail("[coverage] $unitCount unit(s), $screenCount screen(s) \u2192 coverage.json")
    }

    /** Runs the plan through the matrix runner instead of a single pass. */
    private fun runMatrix(
        spec: MutationCliOptions,
        options: CliOptions,
        plan: RunPlan,
        runner: MatrixInputs,
        context: RedactingLogger,
        evidenceStore: ArtifactWriter?,
    ): Int {
        // The matrix runner receives the drivers, prepared units and step lookup bundled in
        // MatrixInputs, plus the shared cancellation check.
        val result = MatrixRunner(
            runner.executor(),
            spec,
            options.isCancelled,
            logger::detail,
            events = onEvent,
        ).run(plan, runner.drivers(), runner.units(), runner.stepFor())
        evidenceStore?.writeMutationReport(result)
        logger.info(MatrixReportFormatter.render(result))
        // The exit code depends on the matrix result measured against the spec's minimum score.
        val exitCode = MatrixRunner.exitCode(result, spec.minScore)
        // An empty run list makes the passed, failed and blocked counts zero, so only the exit
        // code carries the outcome.
        context.logEvent(finishedEvent(emptyList(), plan.runName, exitCode, clock()))
        return exitCode
    }

    private fun buildPlan(options: CliOptions, bundle: ResolvedInput): RunPlan {
        val units = bundle.runs
        // Steps are deduplicated by name keeping the first occurrence, so a step shared by two
        // runs yields one flow input.
        val selectedSteps = units
            .flatMap { unit -> unit.units }
            .distinctBy { step -> step.name() }
        val flowInputs = selectedSteps.map { step ->
            E2eFlowInput(
                step.name(),
                step.path(),
                step.description(),
                bundle.sourcePaths[step.name()],
                bundle.unitPaths[step.name()] ?: options.unitPaths[step.name()],
            )
        }
        val runId = options.runId
        val shardMode = options.shardMode
        // An explicit shard mode decides the partition; otherwise multi-platform runs fan out, a
        // single input runs alone and anything else runs sequentially.
        val partitionMode = shardMode?.let(::partitionMode)
            ?: when {
                options.platform.isMultiPlatform -> PartitionMode.FAN_OUT
                flowInputs.size == 1 -> PartitionMode.SINGLE
                else -> PartitionMode.SEQUENTIAL
            }
        val planned = planner.plan(
            PlanRequest(
                runId,
                flowInputs,
                partitionMode,
                options.platform.platforms,
                deviceResolver.planDevices(options, bundle.isMulti),
                options.artifactRoot,
                options.envVars,
                options.shardMode?.maxAttachedDevices,
                options.appId,
            ),
        )
        // require throws IllegalArgumentException, which runFlow rethrows with its message
        // redacted.
        require(planned.steps.all { step -> options.platform.platforms.contains(step.platform) }) {
            "Flow platform does not match --platform ${options.platform.label}"
        }
        // A fixed device serial is applied after planning and the platform check, replacing the
        // device on every step.
        val fixed = options.deviceSerial
        return if (fixed != null) {
            planned.copy(steps = planned.steps.map { step -> step.copy(device = fixed) })
        } else {
            planned
        }
    }

    /** Prints the timing summary, and the per-phase details when they were asked for. */
    private fun printTiming(
        options: CliOptions,
        timing: TimingRecorder,
    ) {
        // Nothing is printed unless one of the two flags is set; asking for details also prints
        // the summary.
        if (!options.timing && !options.showTimingDetails) return
        TimingReport.summary(timing.steps(), timing.totals()).forEach(logger::info)
        if (options.showTimingDetails) TimingReport.details(timing.phases()).forEach(logger::info)
    }

    private fun createDrivers(
        plan: RunPlan,
        options: CliOptions,
        evidenceStore: ArtifactWriter?,
    ): Map<String, Driver> =
        plan.units.associate { plannedUnit ->
            val appId = appIdFor(plannedUnit, plan, options)
            val screenshots = evidenceStore?.screenshotsFor(plannedUnit.id())
            // Emulators and simulators never count as physical iOS devices, even when asked for.
            val isPhysicalIos = options.isPhysicalIos && !(plannedUnit.device()?.simulator() ?: false)
            val waitTimeoutMs = options.waitTimeoutMs
            // Throws IllegalArgumentException when the options carry no device, given, leased or
            // planned (a preset clears the ticket and plans its own devices).
            val targetDevice = requireNotNull(options.runTicket ?: plannedUnit.device()?.let { SessionConfig(options.runId, it.id()) }) {
                "No device: the device list (ELNONIX_DEVICES) has no free device for this run."
            }
            // Drivers are keyed by unit id; if two units share an id, associate keeps the later
            // driver.
            plannedUnit.id() to createDriver(plannedUnit, appId, screenshots, isPhysicalIos, waitTimeoutMs, targetDevice)
        }

    private fun appIdFor(
        plannedUnit: PlannedUnit,
        plan: RunPlan,
        options: CliOptions,
    ): String? =
        plan.steps
            .firstOrNull { plannedStep -> plannedStep.platform == plannedUnit.platform() }
            ?.appId
            ?.takeIf { appId -> appId.isNotBlank() && appId != "*" }
            ?: options.appId?.takeIf { appId -> appId.isNotBlank() && appId != "*" }

    /** Reuses a cached driver when a cache is configured; otherwise starts a new one. */
    private fun createDriver(
        plannedUnit: PlannedUnit,
        appId: String?,
        screenshots: LocalScreenshotTarget?,
        isPhysicalIos: Boolean,
        waitTimeoutMs: Long?,
        targetDevice: SessionConfig,
    ): Driver {
        // Without a cache every call starts a fresh driver.
        val cache = driverCache
            ?: return startDriver(plannedUnit, appId, screenshots, isPhysicalIos, waitTimeoutMs, targetDevice)
        val cached = cache.getOrCreate(
            DriverCache.Key(
                plannedUnit.platform(),
                plannedUnit.device()?.id(),
                appId.takeIf { plannedUnit.platform() == Platform.ANDROID },
                isPhysicalIos,
                when (plannedUnit.platform()) {
                    // Mode and fallback are in the key so drivers started under different settings
                    // are never shared.
                    Platform.ANDROID -> "${androidDriverMode.name}/fallback=$androidAutoFallback"
                    Platform.IOS -> "${iosDriverMode.name}/fallback=${iosFallback.enabled()}"
                },
                screenshots?.directory?.absolutePath,
                waitTimeoutMs,
            ),
        ) { startDriver(plannedUnit, appId, screenshots, isPhysicalIos, waitTimeoutMs, targetDevice) }
        if (cached.reused) {
            val platform = plannedUnit.platform().name.lowercase()
            logger.detail("[timing] $platform driver reused from the previous step")
        }
        return cached.driver
    }

    private fun startDriver(
        plannedUnit: PlannedUnit,
        appId: String?,
        screenshots: LocalScreenshotTarget?,
        isPhysicalIos: Boolean,
        waitTimeoutMs: Long?,
        targetDevice: SessionConfig,
    ): Driver {
        // Elapsed time uses nanoTime, independent of the injected clock.
        val started = System.nanoTime()
        val driver = when (plannedUnit.platform()) {
            Platform.ANDROID ->
                androidDriverFactory(plannedUnit.device()?.id(), appId, screenshots, waitTimeoutMs)
            Platform.IOS ->
                iosDriverFactory(plannedUnit.device()?.id(), screenshots, isPhysicalIos, waitTimeoutMs, targetDevice)
        }
        val elapsedNanos = System.nanoTime() - started
        // The elapsed value is recorded only when the driver exposes metrics.
        driver.metrics()?.record("driverInitMs", elapsedNanos)
        val platform = plannedUnit.platform().name.lowercase()
        // Integer division truncates, so 1_234_567_890 ns logs as 1234 ms.
        logger.detail("[timing] $platform driver ready in ${elapsedNanos / 1_000_000} ms")
        return driver
    }

    private fun partitionMode(option: ExecutionLimit): PartitionMode =
        when (option.buildMode) {
            BuildMode.SPLIT -> PartitionMode.SPLIT
            BuildMode.ALL -> PartitionMode.ALL
        }

    // Only passed, failed and blocked runs are counted; runs with any other status appear in no
    // count.
    private fun finishedEvent(
        runs: List<FlowResult>,
        runName: String,
        flowExitCode: Int,
        flowFinishedAt: Long?,
    ): RunFinished =
        RunFinished(
            runName,
            flowFinishedAt,
            runs.count { runReport -> runReport.status() == RunStatus.PASSED },
            runs.count { runReport -> runReport.status() == RunStatus.FAILED },
            runs.count { runReport -> runReport.status() == RunStatus.BLOCKED },
            flowExitCode,
        )

    private companion object
}
