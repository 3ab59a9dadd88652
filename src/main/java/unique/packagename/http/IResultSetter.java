package unique.packagename.http;

/**
 * Receives the outcome of a ThreadWithResult.
 */
public interface IResultSetter {

	void setResult(Boolean result);
}
