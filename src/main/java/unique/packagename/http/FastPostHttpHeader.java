package unique.packagename.http;

/**
 * One extra request header for FastPostHttp.
 */
public class FastPostHttpHeader {

	public final String name;
	public final String value;

	public FastPostHttpHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
