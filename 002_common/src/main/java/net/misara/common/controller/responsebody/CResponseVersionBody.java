/*
 * Carries app version-check data as a response body. It holds three parallel groups of address,
 * version and change-log strings: one untagged, one for iOS and one for Google Android. Each group
 * is filled through setters and read back through getters. As a Spring @Component it is picked up
 * by component scanning as a bean. Its equality, hash and string forms are built from all nine
 * fields in declaration order, and its two ResponseBody hooks do nothing.
 */
package net.misara.common.controller.responsebody;

import net.misara.common.controller.ResponseBody;

import org.springframework.stereotype.Component;

@Component
public class CResponseVersionBody extends ResponseBody {

	// 路径
	private String address;

	// 版本
	private String version;

	// 更新日志
	private String desc;

	// ios 路径
	private String iosAddress;

	// ios 版本
	private String iosVersion;

	// ios 更新日志
	private String iosDesc;

	// Android 谷歌产品版本
	private String googleVersion;

	// Android 谷歌产品路径
	private String googleAddress;

	// Android 谷歌产品 更新日志
	private String googleDesc;

	/**
	 * Discards the given digest; no field records it, so it has no effect on equality, hash or
	 * string output.
	 */
	@Override
	public void setMD5Data(String md5) {
	}

	/**
	 * Returns null as the sign key name rather than naming any of this class's fields.
	 */
	@Override
	public String SignKeyName() {
		return null;
	}

	public String getAddress() {
		return address;
	}

	public String getVersion() {
		return version;
	}

	public String getDesc() {
		return desc;
	}

	public String getIosAddress() {
		return iosAddress;
	}

	public String getIosVersion() {
		return iosVersion;
	}

	public String getIosDesc() {
		return iosDesc;
	}

	public String getGoogleVersion() {
		return googleVersion;
	}

	public String getGoogleAddress() {
		return googleAddress;
	}

	public String getGoogleDesc() {
		return googleDesc;
	}

	/**
	 * Setters store the argument as given, with no trimming or null check, so a null reads back as
	 * null and matches only another null in equals.
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setIosAddress(String iosAddress) {
		this.iosAddress = iosAddress;
	}

	public void setIosVersion(String iosVersion) {
		this.iosVersion = iosVersion;
	}

	public void setIosDesc(String iosDesc) {
		this.iosDesc = iosDesc;
	}

	public void setGoogleVersion(String googleVersion) {
		this.googleVersion = googleVersion;
	}

	public void setGoogleAddress(String googleAddress) {
		this.googleAddress = googleAddress;
	}

	public void setGoogleDesc(String googleDesc) {
		this.googleDesc = googleDesc;
	}

	/**
	 * Two instances are equal only when all nine fields match pairwise, with null matching only
	 * null. Fields inherited from ResponseBody are not compared, since super.equals is never
	 * called.
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof CResponseVersionBody)) return false;
		final CResponseVersionBody other = (CResponseVersionBody) o;
		// Asking the other object's canEqual keeps the test symmetric when a subclass overrides
		// canEqual to reject this class.
		if (!other.canEqual((Object) this)) return false;
		final Object this$address = this.getAddress();
		final Object other$address = other.getAddress();
		if (this$address == null ? other$address != null : !this$address.equals(other$address)) return false;
		final Object this$version = this.getVersion();
		final Object other$version = other.getVersion();
		if (this$version == null ? other$version != null : !this$version.equals(other$version)) return false;
		final Object this$desc = this.getDesc();
		final Object other$desc = other.getDesc();
		if (this$desc == null ? other$desc != null : !this$desc.equals(other$desc)) return false;
		final Object this$iosAddress = this.getIosAddress();
		final Object other$iosAddress = other.getIosAddress();
		if (this$iosAddress == null ? other$iosAddress != null : !this$iosAddress.equals(other$iosAddress)) return false;
		final Object this$iosVersion = this.getIosVersion();
		final Object other$iosVersion = other.getIosVersion();
		if (this$iosVersion == null ? other$iosVersion != null : !this$iosVersion.equals(other$iosVersion)) return false;
		final Object this$iosDesc = this.getIosDesc();
		final Object other$iosDesc = other.getIosDesc();
		if (this$iosDesc == null ? other$iosDesc != null : !this$iosDesc.equals(other$iosDesc)) return false;
		final Object this$googleVersion = this.getGoogleVersion();
		final Object other$googleVersion = other.getGoogleVersion();
		if (this$googleVersion == null ? other$googleVersion != null : !this$googleVersion.equals(other$googleVersion))
			return false;
		final Object this$googleAddress = this.getGoogleAddress();
		final Object other$googleAddress = other.getGoogleAddress();
		if (this$googleAddress == null ? other$googleAddress != null : !this$googleAddress.equals(other$googleAddress))
			return false;
		final Object this$googleDesc = this.getGoogleDesc();
		final Object other$googleDesc = other.getGoogleDesc();
		if (this$googleDesc == null ? other$googleDesc != null : !this$googleDesc.equals(other$googleDesc)) return false;
		return true;
	}

	/**
	 * A subclass that adds state can override this to return false for a plain
	 * CResponseVersionBody, so equals then fails in both directions.
	 */
	protected boolean canEqual(final Object other) {
		return other instanceof CResponseVersionBody;
	}

	/**
	 * Folds each field as result = result * 59 + (field hash, or 43 when null), starting from 1.
	 * With address and version both null, the first two steps give 1*59+43 = 102 and 102*59+43 =
	 * 6061. Int overflow just wraps, and equal objects get equal hashes because the same nine
	 * fields feed both methods.
	 */
	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final Object $address = this.getAddress();
		result = result * PRIME + ($address == null ? 43 : $address.hashCode());
		final Object $version = this.getVersion();
		result = result * PRIME + ($version == null ? 43 : $version.hashCode());
		final Object $desc = this.getDesc();
		result = result * PRIME + ($desc == null ? 43 : $desc.hashCode());
		final Object $iosAddress = this.getIosAddress();
		result = result * PRIME + ($iosAddress == null ? 43 : $iosAddress.hashCode());
		final Object $iosVersion = this.getIosVersion();
		result = result * PRIME + ($iosVersion == null ? 43 : $iosVersion.hashCode());
		final Object $iosDesc = this.getIosDesc();
		result = result * PRIME + ($iosDesc == null ? 43 : $iosDesc.hashCode());
		final Object $googleVersion = this.getGoogleVersion();
		result = result * PRIME + ($googleVersion == null ? 43 : $googleVersion.hashCode());
		final Object $googleAddress = this.getGoogleAddress();
		result = result * PRIME + ($googleAddress == null ? 43 : $googleAddress.hashCode());
		final Object $googleDesc = this.getGoogleDesc();
		result = result * PRIME + ($googleDesc == null ? 43 : $googleDesc.hashCode());
		return result;
	}

	/**
	 * Null fields print as the word null, and fields appear in declaration order.
	 */
	@Override
	public String toString() {
		return "CResponseVersionBody(address=" + this.getAddress() + ", version=" + this.getVersion() + ", desc=" + this.getDesc() + ", iosAddress=" + this.getIosAddress() + ", iosVersion=" + this.getIosVersion() + ", iosDesc=" + this.getIosDesc() + ", googleVersion=" + this.getGoogleVersion() + ", googleAddress=" + this.getGoogleAddress() + ", googleDesc=" + this.getGoogleDesc() + ")";
	}
}
