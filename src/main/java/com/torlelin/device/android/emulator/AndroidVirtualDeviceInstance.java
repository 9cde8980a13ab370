/*
 * Describes an Android virtual device by name, path, target and a map of configuration properties,
 * and derives display details from them. compareTo acts as a match test rather than an ordering:
 * it returns 0 when every valued property of this instance, apart from the listed non-unique ones,
 * equals the other's, and 1 otherwise. The model, manufacturer and category getters read the
 * config map, so it must be set before they are called. The OS version is derived from the API
 * level in the target string.
 */
package com.torlelin.device.android.emulator;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AndroidVirtualDeviceInstance implements Comparable<AndroidVirtualDeviceInstance>, Serializable {


	private String name;
	private String path;
	private String target;
	private Map<String, String> config;

	/**
	 * Config keys that compareTo leaves out of the comparison.
	 */
	public static final String[] nonUniqueConfigProperties = new String[] {"AvdId", "avd.ini.displayname", "sdcard.path", "skin.path"};

	public AndroidVirtualDeviceInstance() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public Map<String, String> getConfig() {
		return config;
	}

	public void setConfig(Map<String, String> config) {
		this.config = config;
	}

	/**
	 * Compares only by the configuration properties that identify the device;
	 * the non-unique properties are ignored.
	 */
	@Override
	public int compareTo(AndroidVirtualDeviceInstance instance) {

		Set<String> nonUniqueConfigPropertiesSet = Arrays.asList(nonUniqueConfigProperties).stream().collect(Collectors.toSet());
		// If the other config is null, the result is 0 only when this config is also null; a null
		// config on just one side gives 1.
		if (instance.getConfig() == null) {
			if (this.config == null) {
				return 0;
			}
			return 1;
		}
		if (this.config == null) {
			return 1;
		}

		// Only this instance's keys are walked, so extra keys in the other config don't count:
		// {hw.ramSize=2048} against {hw.ramSize=2048, hw.lcd.density=420} gives 0, but swapping
		// the two gives 1, because the missing key reads as null and fails equals.
		boolean anyNonMatchingPropertyFound = this.config.keySet().stream()
			.filter(k -> !nonUniqueConfigPropertiesSet.contains(k)) // exclude ignored props
			.filter( k -> this.config.get(k) != null) // exclude props without value
			.map(k -> this.config.get(k).equals(instance.getConfig().get(k))) // Compare rest with other
			.anyMatch(v -> v == false);	// any mismatch makes the instances differ

		return anyNonMatchingPropertyFound ? 1 : 0;
	}

	/**
	 * Parses hw.ramSize as an int, so "2048" gives 2048, while "2G", a missing key or a null
	 * config gives null.
	 */
	public Integer getConfiguredRamSize() {
		if (this.config != null) {
			String ramSizeStr = this.config.get("hw.ramSize");
			if (ramSizeStr != null) {
				try {
					return Integer.parseInt(ramSizeStr);
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Levels 20 and 21 both map to 5.0, and any level outside 14 to 26 falls to "3".
	 */
	String apiLevelToAndroidOsVersion(int apiLevel) {
		switch (apiLevel) {
		case 14: return "4.0.2";
		case 15: return "4.0.4";
		case 16: return "4.1";
		case 17: return "4.2";
		case 18: return "4.3";
		case 19: return "4.4";
		case 20: return "5.0";
		case 21: return "5.0";
		case 22: return "5.1";
		case 23: return "6.0";
		case 24: return "7.0";
		case 25: return "7.1";
		case 26: return "8.0";
		default: return "3";
		}
	}

	/**
	 * Reads the API level after the android- prefix, so android-23 gives 6.0; a target without
	 * that prefix or with a non-numeric suffix such as android-P gives an empty string.
	 */
	public String getOsVersion() {
		String target = getTarget();
		if (target != null && target.startsWith("android-")) {
			try {
				String apiLevelStr = target.substring("android-".length());
				Integer apiLevel = Integer.parseInt(apiLevelStr);
				if (apiLevel == null) {
					return "";
				}
				return apiLevelToAndroidOsVersion(apiLevel);
			} catch (NumberFormatException e) {
				return "";
			}
		}
		return "";
	}

	/**
	 * Falls back to the default only when the key is absent; config must be non-null here.
	 */
	private String getConfigProperty(String propName, String defaultValue) {
		String value = this.config.get(propName);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	public String getModel() {
		return getConfigProperty("hw.device.name", "");
	}

	public String getManufacturer() {
		return getConfigProperty("hw.device.manufacturer", "");
	}

	public String getCategory() {
		// A missing key counts as Portrait; the match is exact, so "portrait" or "Landscape"
		// yields TABLET.
		String initialOrientation = getConfigProperty("hw.initialOrientation", "Portrait");
		return "Portrait".equals(initialOrientation) ? "PHONE" : "TABLET";
	}

	@Override
	public String toString() {
		return new StringBuilder()
				.append("AndroidVirtualDeviceInstance{")
				.append("name='").append(name).append('\'')
				.append(", path='").append(path).append('\'')
				.append(", target='").append(target).append('\'')
				.append(", config=").append(config)
				.append('}')
				.toString();
	}

}
