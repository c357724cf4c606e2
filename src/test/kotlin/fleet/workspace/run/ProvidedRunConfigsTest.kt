/*
 * Tests how the workspace turns a task provider's tasks, execution requests and problems into
 * entities. Provider is a fake RunTaskCollectorApi: it replays its tasks list on each find, and
 * its execute and problems channels feed the other two flows. Registering it again under the same
 * endpoint is how a test makes the workspace see changed tasks. Each test then waits for the
 * resulting configs, requests, notifications or presentations.
 */
package fleet.workspace.run

import com.jetbrains.rhizomedb.all
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.api.Directory
import fleet.api.ProjectRootId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.api.RunConfigPresentation
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.run.impl.ProvidedRunConfigGroupEntity
import fleet.common.run.impl.RunTaskExecutionProblemNotificationPayload as Problem
import fleet.common.run.impl.WorkspaceConfigurationsAvailableNotificationPayload as Available
import fleet.common.topology.ApiRegistration
import fleet.common.topology.Endpoint
import fleet.common.topology.ServiceProvider
import fleet.common.topology.register
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.protocol.run.RunTask
import fleet.protocol.run.RunTaskCollectorApi
import fleet.protocol.run.RunTasksExecutionProblem
import fleet.protocol.run.TaskDescriptor
import fleet.protocol.run.TaskType
import fleet.workspace.run.impl.ProvidedConfigPresenterEntity
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ProvidedRunConfigsTest {
  /**
   * tasks is mutable so that a test can change what the next find returns before registering
   * again.
   */
  private class Provider(private val name: String, var tasks: List<TaskDescriptor> = emptyList()) : RunTaskCollectorApi {
    val execute = Channel<RunTask>(Channel.UNLIMITED)
    val problems = Channel<RunTasksExecutionProblem>(Channel.UNLIMITED)
    override fun findAllProjectRunTasks(projectRootId: ProjectRootId) = tasks.asFlow()
    override fun tasksToExecute(projectRootId: ProjectRootId) = execute.receiveAsFlow()
    override fun executionProblems(projectRootId: ProjectRootId) = problems.receiveAsFlow()
    fun register() = Workspace.let { ApiRegistration(ServiceProvider(Endpoint(name), name)).register(RunTaskCollectorApi, this) }
  }

  private fun task(name: String, type: String) = TaskDescriptor(name, TaskType(type))

  /**
   * Expects exactly one project root in the workspace; single fails otherwise.
   */
  private val root = Workspace.let { SharedProjectRootEntity.all().single() }

  /**
   * Finds the provider's group by the root's durable id text followed by the provider name, and
   * maps its configs by name; the map is empty until the group exists.
   */
  private fun configs(provider: String) = entity(ProvidedRunConfigGroupEntity.idAttr, root[Durable.Id].id + provider)
    ?.let { entities(ProvidedRunConfigEntity.groupEntityAttr, it) }.orEmpty().associateBy { it.name }

  @Test
  fun `provided configs follow the provider's tasks by name`() {
    // Two tasks share the name build, so only two configs appear, because configs follow tasks by
    // name.
    val provider = Provider("gradle", listOf(task("build", "a"), task("test", "a"), task("build", "a")))
    provider.register()
    val first = await { configs("gradle").takeIf { it.size == 2 } }
    assertEquals(Directory(root.fileAddress), first.getValue("build").location)
    // A lambda, so each call reads the notification entity anew.
    val notification = { entities(Available.configurationProviderIdAttr, "gradle").single() }
    assertEquals("Gradle", notification()[Available.configurationProviderNameAttr])
    assertEquals(2, notification()[Available.detectedConfigurationsCountAttr])
    // build changes its type, and test is replaced by run.
    provider.tasks = listOf(task("build", "b"), task("run", "a"))
    provider.register()
    val second = await { configs("gradle").takeIf { it.keys == setOf("build", "run") } }
    // The build config stays the same entity and has its type changed in place.
    assertEquals(first["build"], second["build"])
    assertEquals(TaskType("b"), second.getValue("build").type)
    // test is no longer provided, so its config entity is gone.
    assertFalse(first.getValue("test").exists())
    // single still holds and the count is still 2, so the notification is updated rather than
    // duplicated.
    assertEquals(2, notification()[Available.detectedConfigurationsCountAttr])
  }

  @Test
  fun `tasks a provider asks to execute are run`() = runBlocking {
    val provider = Provider("executor").apply { register() }
    // The request is found by its title, which is the command's words joined by a space.
    provider.execute.send(commandTask("echo", "executed"))
    val request = await { RunTaskRequestEntity.all().firstOrNull { it.runTask.title == "echo executed" } }
    // echo prints its argument followed by a newline.
    assertEquals("executed\n", output(await { request.runNodeEntity }))
  }

  @Test
  fun `each execution problem is notified`() = runBlocking {
    val provider = Provider("failing").apply { register() }
    provider.problems.send(RunTasksExecutionProblem("broken", "first"))
    provider.problems.send(RunTasksExecutionProblem("missing", "second"))
    // Waits until both problems are notified, then expects them in the order they were sent.
    val problems = await { Problem.all().map { it[Problem.descriptionAttr] to it[Problem.runConfigurationNameAttr] }.takeIf { it.size == 2 } }
    assertEquals(listOf("broken" to "first", "missing" to "second"), problems)
  }

  @Test
  fun `presenters present provided configs of their task type`() = runBlocking {
    val provider = Provider("presented", listOf(task("old", "shown"), task("other", "plain"))).apply { register() }
    val before = await { configs("presented").takeIf { it.size == 2 } }
    // The presenter is added after the configs already exist, so presentation has to react to new
    // presenters, not only to new configs.
    change {
      new(ProvidedConfigPresenterEntity) {
        it[ProvidedConfigPresenterEntity.TaskTypeAttr] = TaskType("shown")
        it[ProvidedConfigPresenterEntity.FAttr] = { config -> RunConfigPresentation("presented ${config.name}") }
      }
    }
    assertEquals(RunConfigPresentation("presented old"), await { before.getValue("old").presentation })
    // A config of the shown type that appears later is also presented.
    provider.tasks += task("new", "shown")
    provider.register()
    val added = await { configs("presented")["new"] }
    assertEquals(RunConfigPresentation("presented new"), await { added.presentation })
    // A config whose type has no presenter keeps a null presentation.
    assertNull(before.getValue("other").presentation)
  }
}
