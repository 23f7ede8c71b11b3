package ge.devtool.app.e2e.engine

import elnonix.Driver
import elnonix.FlowFailure
import elnonix.HttpMockSource
import elnonix.NetworkPolicy
import elnonix.RunSettings
import elnonix.SignInProvider

/**
 * Runs a flow's steps in order on a [Driver]. `${secret:NAME}` in a step is resolved through
 * [resolveSecret] and registered for redaction; the first failing step stops the flow with a
 * [FlowFailure] naming the step and its line.
 */
class E2eFlowExecutor(
    private val clock: () -> Long?,
    private val isCancelled: () -> Boolean,
    private val network: NetworkPolicy,
    private val registerSecret: (String) -> Unit,
    private val resolveSecret: (String) -> String?,
    private val signIn: SignInProvider,
    private val httpMocks: HttpMockSource,
) {
    /** A step that ran: its kind, how long it took, and the screen it left the app on. */
    data class Reached(val kind: String, val millis: Long, val screen: String)

    /**
     * [mutate], when given, sees each step's 1-based index and text and returns the text to run
     * instead, or null to drop the step. [onReached] hears each step that passed, as it passes.
     */
    fun run(
        input: E2eFlowInput, driver: Driver, settings: RunSettings,
        mutate: ((Int, String) -> String?)? = null, onReached: (Reached) -> Unit = {},
    ) {
        input.steps.forEachIndexed { index, original ->
            if (isCancelled()) throw FlowFailure("${input.name}: cancelled before ${input.location}:${original.line}", CANCELLED)
            val text = if (mutate == null) original.text else mutate(index + 1, original.text) ?: return@forEachIndexed
            val step = E2eFlowInput.Step(original.line, text)
            val started = clock()
            try {
                perform(step, driver, settings)
            } catch (error: RuntimeException) {
                throw FlowFailure("${input.name}: step \"${step.text}\" failed at ${input.location}:${step.line}: ${error.message}")
            }
            val ended = clock()
            onReached(Reached(step.kind, if (started != null && ended != null) ended - started else 0, driver.screen().first()))
        }
    }

    private fun perform(step: E2eFlowInput.Step, driver: Driver, settings: RunSettings) {
        val argument = SECRET.replace(step.argument) { match ->
            val name = match.groupValues[1]
            (resolveSecret(name) ?: throw FlowFailure("secret $name is not set")).also(registerSecret)
        }
        when (step.kind) {
            "launch" -> driver.launch(argument.ifEmpty { settings.appId }, settings.env + network.env)
            "tap" -> driver.tap(argument)
            "type" -> driver.type(argument)
            "see" -> if (!driver.waitFor(argument)) throw FlowFailure("\"$argument\" not seen on screen ${driver.screen().first()}")
            "screenshot" -> driver.screenshot(argument)
            "sign in" -> {
                val account = signIn.account(argument) ?: throw FlowFailure("no account \"$argument\" ($signIn)")
                registerSecret(account.password)
                driver.signIn(account.user, account.password)
            }
            "mock" -> {
                val mock = httpMocks.find(argument) ?: throw FlowFailure("no HTTP mock \"$argument\" ($httpMocks)")
                driver.installMock(mock.path, mock.status, mock.body)
            }
        }
    }

    companion object {
        /** The exit code of a cancelled flow. */
        const val CANCELLED = 130
        private val SECRET = Regex("""\$\{secret:([A-Za-z0-9_.-]+)}""")
    }
}
