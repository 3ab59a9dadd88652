/*
 * Declares the settings contract the SIP and media code reads through
 * VippieApplication.getSettings(): account identity, SIP server and transport, NAT traversal
 * (STUN/TURN/ICE), audio and video parameters, and UI and message options. A few values also have
 * setters, and SipServersManager uses the SIP server setter to switch hosts. The nested classes
 * hold the int codes that the int getters use. Transport and TransportStream can also turn a code
 * into a display string, and Transport can turn a name back into its code.
 */
package com.jalvatra.settings;

import com.jalvatra.sip.SipUri;

import unique.packagename.settings.preference.AutoDownloadPreference;
import unique.packagename.util.imageloader.AppImageLoader;

public interface Settings {
	
	// Basic Info
	public String getUserName();
	
	public String getPassword();
	
	/**
	 * SipServersManager compares this value with the host matched for the user name, and replaces
	 * it through setSipServer when the two differ.
	 */
	public String getSipServer();
	
	public void setSipServer(String server);
	
	public String getUserDid();
	
	public int getSipPort();
	
	int getSecurityTransport();
	
	int getTransport();

        public void setLastNumberFromDialpad(String s);

        public String getLastNumberFromDialpad();
	
	public String getCoutryIso();
	
	public String getRegionIso();
	
	public String getDisplayName();
	
	public String getRegistrationNumber();
	
	public void setRegistrationNumber(String number);
	
	/**
	 * Returns a boxed Boolean, so code that unboxes it in a condition throws if an implementation
	 * returns null; the same holds for the two notification getters below.
	 */
	public Boolean getWasSmsSent();
	
	public void setWasSmsSent(Boolean sent);
	
	public boolean wasIntroShowed();
	
	public boolean wasVoicemailAttachmentEmailChecked();
	
	public void setVoicemailAttachmentEmailChecked(boolean voicemailChecked);
	
	public void setReferred();
	
	public boolean hasReferred();
	
	public String getLogSenderEmail();
	
	public void saveLogSenderEmail(String email);
	
	public String getVoiceMailNumber();
	
	public boolean getVoicemailEnabled();
	
	public void setVoicemailEnabled(boolean enabled);

	public String getVoicemailSendEmail();
	
	public void setVoicemailSendEmail(String email);

	public boolean getRegisterIconShow();
	
	public void setRegisterIconShow(boolean showRegisterIcon);
	
	public boolean isForcingRegServerEnabled();
	
	public boolean isForceCallServerEnabled();
	
	public Boolean isPopUpNotificationEnabled();
	
	public Boolean isPushNotificationEnabled();
	
	public int getSettingsVersion();
	
	public boolean isLowDataUsageEnabled();
	
	public boolean getAllowContactRewrite();
	
	// utils
	public String getWebApiUrl();
	
	public boolean isSaveToLogsEnable();
	
	public boolean isReadReceiptsEnabled();
	
	public boolean enableConversationTones();
	
	public boolean isSaveIncomingMediaEnabled();
	
	// Media
	public boolean autoStartSipManager();
	
	public void setCallThruEnabled(boolean value);
	
	public boolean isCallThruEnabled();
	
	public boolean isVideoEnabled();

	/**
	 * StunMode holds the values for this setting. SipServersManager stores DISABLED when it has a
	 * TURN domain and DISCOVER_STUN when it has none.
	 */
	public int getStunMode();
	
	public String getStunServer();
	
	/**
	 * SipServersManager reads this value before it writes a newly fetched TURN domain. It reopens
	 * the SIP manager when the stored value differs from the new domain.
	 */
	public String getTurnServer();
	
	public String getTurnRealm();
	
	public String getTurnUsername();
	
	public String getTurnPassword();
	
	public boolean isTurnForced();
	
	public boolean isTurnEnabled();
	
	public boolean isIceEnabled();
	
	public boolean isSipPresencePublishEnabled();
	
	public int getDtmfMode();
	
	public int getEchoCancellationTail();
	
	public int getCallMode();
	
	public int getNativeCallMode();
	
	public boolean useNativeCallLog();
	
	public boolean isFirstAvatarCheck();
	
	public boolean isDialpadButtonsToneEnabled();
	
	public boolean isButtonsVibrationEnabled();
	
	public boolean isVippieRingtoneOn();
	
	public boolean isVippieSmsRingtoneOn();
	
	public SipUri getRegisterUri();
	
	public int getAudioBPS();
	
	/**
	 * AbstractSipMediaManager only checks this for VideoCamera.FRONT. DEFAULT and MAIN both leave
	 * the front camera unselected.
	 */
	public int getVideoCamera();
	
	/**
	 * AbstractSipMediaManager dereferences the result without a null check when it configures
	 * video, so an implementation must return an instance.
	 */
	public VideoSize getVideoSize();
	
	public int getVideoFPS();
	
	public int getVideoBPS();
	
	public boolean isVideoTabletFixEnabled();
	
	public boolean isPreviewHorizontalFixEnabled();
	
	//UI	
	public int getMessageType();
	
	public String getAuthUserName();
	
	public String getCoutryCode();
	
	public void setTypePhoto(AppImageLoader.TypePhoto type);

	public AppImageLoader.TypePhoto getTypePhoto();
	
	public String getOutboundProxy();
	
	public String getProvisioningUrl();
	
	/**
	 * Returns an AutoDownloadPreference.Type, not a boolean, despite the "has" prefix. The same is
	 * true of the three getters after it.
	 */
	public AutoDownloadPreference.Type hasDownloadImageAutomatically();
	
	public AutoDownloadPreference.Type hasDownloadVideoAutomatically();
	
	public AutoDownloadPreference.Type hasDownloadAudioAutomatically();
	
	public AutoDownloadPreference.Type hasDownloadFileAutomatically();

	public String getTunnelLocalIp();

	public String getTunnelRemoteIp();

	public int getTunnelLocalPort();

	public int getTunnelRemotePort();

	/**
	 * A plain mutable pair of public fields, with no check on range or sign.
	 */
	public class VideoSize {
		public int width;
		public int height;
		
		public VideoSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
	
	/**
	 * Int codes for media security. They run from 0 to 2, and getSecurityTransport returns an int.
	 */
	static class SecurityTransport {
		public static final int NONE = 0;
		public static final int SRTP_OPTIONAL = 1;
		public static final int SRTP_REQUIRED = 2;
	}
	
	/**
	 * Int codes for the SIP transport. getText maps a code to its name, and getMode maps a name
	 * back to the code as a string.
	 */
	static class Transport {
		public static final int UDP = 0;
		public static final int TCP = 1;
		public static final int TLS = 2;
		
		public static String getText(int transport) {
			switch (transport) {
			case UDP: return "UDP";
			case TCP: return "TCP";
			case TLS: return "TLS";
			// Any code outside 0 to 2 gives "Unknown" rather than an exception.
			default: return "Unknown";
			}
		}

		/**
		 * Matching is exact and case-sensitive, and the literal is the receiver, so null is
		 * accepted. For example "TCP" gives "1", while "tcp", null or any other string gives "0",
		 * the UDP code.
		 */
		public static String getMode(String transport) {
			String mode = "0";
			if ("TLS".equals(transport)) {
				mode = "2";
			} else if ("TCP".equals(transport)) {
				mode = "1";
			}

			return mode;
		}
	}
	
	/**
	 * The same codes as SecurityTransport plus ZRTP = 3. Note that getText spells SRTP_OPT out as
	 * "SRTP_OPTIONAL".
	 */
	static class TransportStream {
		public static final int NONE = 0;
		public static final int SRTP_OPT = 1;
		public static final int SRTP_REQUIRED = 2;
		public static final int ZRTP = 3;
		
		public static String getText(int transportStream) {
			String result;

			switch (transportStream) {
			case NONE:
				result = "NONE";
				break;
			case SRTP_OPT:
				result = "SRTP_OPTIONAL";
				break;
			case SRTP_REQUIRED:
				result = "SRTP_REQUIRED";
				break;
			case ZRTP:
				result = "ZRTP";
				break;
			default:
				result = "Unknown";
				break;
			}

			return result;
		}
	}
	
	static class StunMode {
		public static final int DISABLED = 0;
		public static final int DISCOVER_STUN = 1;
		public static final int STUN_SERVER = 2;
	}
	
	static class VideoCallMode {
		public static final int ASK = 0;
		public static final int AUDIO = 1;				// always audio only
		public static final int VIDEO = 2;
	}
	
	static class NativeCallMode {
		public static final int ASK = 0;
		public static final int IGNORE = 1;				
	}
	
	/**
	 * Camera choice codes. Of these, the media manager only acts on FRONT.
	 */
	static class VideoCamera {
		public static final int DEFAULT = 0;
		public static final int MAIN = 1;
		public static final int FRONT = 2;
	}
	
	static class MessageType {
		public static final int TEXT_PLAYIN = 0;
		public static final int MESSAGE_CPIM = 1;
	}
}
