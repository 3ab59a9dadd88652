/*
 * Contract for an executor of actions of type T, with removal and lookup by action class.
 */
package unique.packagename.util.executor;

public interface IActionExecutor<T> {

	boolean containsActionsOfType(Class<? extends T> actionClass);

	void removeActionsOfType(Class<? extends T> actionClass);

	void post(T action);

	void postAtFront(T action);

	void init();

	void destroy();
}
