// Stand-in for the host's RPC core types (fleet.rpc.core); only what the project calls.
package fleet.rpc.core

class Blob(val bytes: ByteArray)

/** An API's companion, the key under which its implementations are registered. */
abstract class RemoteApiDescriptor<A : Any>
