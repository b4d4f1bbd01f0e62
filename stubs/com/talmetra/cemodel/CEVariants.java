/* Stand-in for the scene model (com.talmetra.cemodel, another part of the product): the variants of a scene. */
package com.talmetra.cemodel;

import java.util.List;

public class CEVariants {

	/** The scene as it is, when no variant is active. */
	public static final CEVariant DEFAULT_VARIANT = new CEVariant("Default");

	private final List<CEVariant> variants;
	private CEVariant active = DEFAULT_VARIANT;

	public CEVariants(List<CEVariant> variants) {
		this.variants = variants;
	}

	public List<CEVariant> getVariants() {
		return variants;
	}

	public CEVariant getActiveVariant() {
		return active;
	}

	public void setActiveVariant(CEVariant variant) {
		active = variant;
	}
}
