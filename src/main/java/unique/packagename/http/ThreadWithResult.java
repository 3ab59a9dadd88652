package unique.packagename.http;

/**
 * A thread whose run reports its outcome through the result setter given before start.
 */
public abstract class ThreadWithResult extends Thread {

	protected IResultSetter setter;

	public void setResultSetter(IResultSetter setter) {
		this.setter = setter;
	}
}
