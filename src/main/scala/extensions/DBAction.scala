/*
 * Supplies execution contexts for building Slick DBIO actions whose combinators need one. sequence
 * passes the standard parasitic context. trampoline passes a private context that queues callbacks
 * scheduled during a run and drains them on the calling thread.
 */
package extensions

import slick.dbio.DBIOAction
import slick.dbio.Effect
import slick.dbio.NoStream

import scala.concurrent.ExecutionContext

trait DBAction {

  /**
   * Use a parasitic execution context to run batch DBActions
   */
  @inline def sequence[R, S <: NoStream, E <: Effect](
    fn: ExecutionContext => DBIOAction[R,S,E]): DBIOAction[R,S,E] =
    fn(ExecutionContext.parasitic)

  /**
   * Use a trampolining ExecutionContext that runs queued tasks
   * on the calling thread
   */
  @inline def trampoline[R, S <: NoStream, E <: Effect](
    fn: ExecutionContext => DBIOAction[R,S,E]): DBIOAction[R,S,E] =
    fn(SameThreadExecutionContext)

  private object SameThreadExecutionContext extends ExecutionContext {
    private[this] val trampoline = new ThreadLocal[List[Runnable]]

    private[this] def runTrampoline(first: Runnable): Unit = {
      trampoline.set(Nil)
      var err: Throwable = null
      var r = first
      try {
        while(r ne null) {
          // A failing task does not stop the loop, so later queued tasks still run and only the
          // most recent error is kept.
          try r.run() catch { case t: Throwable => err = t }
          trampoline.get() match {
            case r2 :: rest =>
              trampoline.set(rest)
              r = r2
            case _ =>
              r = null
          }
        }
        // the last failure is rethrown once the queue has been drained
        if(err ne null) throw err
      } finally trampoline.set(null)
    }

    /**
     * A null list means no drain is active on this thread, so this caller runs the loop itself.
     * Nested calls prepend to the list, so the newest task runs next.
     */
    override def execute(runnable: Runnable): Unit = trampoline.get() match {
      case null => runTrampoline(runnable)
      case rest => trampoline.set(runnable :: rest)
    }

    override def reportFailure(t: Throwable): Unit =
      throw t
  }
}

object DBAction extends DBAction
