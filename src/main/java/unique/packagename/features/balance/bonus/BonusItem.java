package unique.packagename.features.balance.bonus;

/**
 * Free minutes left on one bonus.
 */
public class BonusItem {

	public final CharSequence description;
	public final int minutes;

	public BonusItem(CharSequence description, int minutes) {
		this.description = description;
		this.minutes = minutes;
	}
}
