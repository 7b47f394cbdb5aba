/*
 * Response body that bundles drop-down option lists, grouped by key in two maps, with one AppProps
 * object, all supplied by callers through the setters. Equality, hash and string forms use these
 * three fields, and the two ResponseBody hooks do nothing.
 */
package net.misara.common.controller.responsebody;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.misara.common.controller.ResponseBody;
import net.misara.common.model.AppProps;
import net.misara.common.model.DropDownItem;

public class ConstantResponse extends ResponseBody {

	/**
	 * Starts as an empty HashMap, so a fresh instance returns an empty, mutable map rather than
	 * null. The getter hands out this same map, so callers can add entries in place; a setter
	 * replaces it with whatever reference it is given, null included.
	 */
	private Map<String, List<DropDownItem>> lookups = new HashMap<>();

	private Map<String, List<DropDownItem>> enums = new HashMap<>();

	private AppProps appProps;

	/**
	 * Ignores the digest; nothing is stored.
	 */
	@Override
	public void setMD5Data(String md5) {

	}

	/**
	 * Returns an empty string as the sign key name rather than null.
	 */
	@Override
	public String SignKeyName() {
		return "";
	}

	public Map<String, List<DropDownItem>> getLookups() {
		return lookups;
	}

	public Map<String, List<DropDownItem>> getEnums() {
		return enums;
	}

	public AppProps getAppProps() {
		return appProps;
	}

	public void setLookups(Map<String, List<DropDownItem>> lookups) {
		this.lookups = lookups;
	}

	public void setEnums(Map<String, List<DropDownItem>> enums) {
		this.enums = enums;
	}

	public void setAppProps(AppProps appProps) {
		this.appProps = appProps;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof ConstantResponse)) return false;
		final ConstantResponse other = (ConstantResponse) o;
		if (!other.canEqual((Object) this)) return false;
		final Object this$lookups = this.getLookups();
		final Object other$lookups = other.getLookups();
		if (this$lookups == null ? other$lookups != null : !this$lookups.equals(other$lookups)) return false;
		final Object this$enums = this.getEnums();
		final Object other$enums = other.getEnums();
		if (this$enums == null ? other$enums != null : !this$enums.equals(other$enums)) return false;
		final Object this$appProps = this.getAppProps();
		final Object other$appProps = other.getAppProps();
		if (this$appProps == null ? other$appProps != null : !this$appProps.equals(other$appProps)) return false;
		return true;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof ConstantResponse;
	}

	/**
	 * For a new instance with only the two empty maps and a null appProps, the fold runs 1*59+0 =
	 * 59, then 59*59+0 = 3481, then 3481*59+43 = 205422, since an empty HashMap hashes to 0.
	 */
	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final Object $lookups = this.getLookups();
		result = result * PRIME + ($lookups == null ? 43 : $lookups.hashCode());
		final Object $enums = this.getEnums();
		result = result * PRIME + ($enums == null ? 43 : $enums.hashCode());
		final Object $appProps = this.getAppProps();
		result = result * PRIME + ($appProps == null ? 43 : $appProps.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "ConstantResponse(lookups=" + this.getLookups() + ", enums=" + this.getEnums() + ", appProps=" + this.getAppProps() + ")";
	}
}
