/* Stand-in for the scene model (com.talmetra.cemodel, another part of the product): a variant of a scene. */
package com.talmetra.cemodel;

public class CEVariant {

	private final String name;

	public CEVariant(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
