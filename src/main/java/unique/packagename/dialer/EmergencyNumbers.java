package unique.packagename.dialer;

/**
 * The emergency numbers that every phone must dial without a SIM (3GPP TS 22.101): such calls go
 * to the phone's own dialer, never over the internet.
 */
public class EmergencyNumbers {

	private static final String[] NUMBERS = {"112", "911", "000", "08", "110", "118", "119", "999"};

	public static boolean isEmergencyNumner(String number) {
		if (number == null) {
			return false;
		}
		String digits = number.replaceAll("[\\s\\-()]", "");
		for (String emergency : NUMBERS) {
			if (emergency.equals(digits)) {
				return true;
			}
		}
		return false;
	}
}
