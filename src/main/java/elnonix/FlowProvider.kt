package elnonix

/** A source of flows by name. */
interface FlowProvider
