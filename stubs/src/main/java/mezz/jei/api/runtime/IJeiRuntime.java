// Stand-in for JEI's API: JEI's running state (nothing of it is used by the mod).
package mezz.jei.api.runtime;

public interface IJeiRuntime {
}
