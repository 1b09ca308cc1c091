/*
 * A Spring PropertySource that answers only names with the Diamond prefix, by reading them from
 * Diamond. It returns null for every other name, so later sources can answer those.
 */
package com.galnetra.diamond.spring.client;

import org.springframework.core.env.PropertySource;

public class DiamondPropertySource extends PropertySource<String> {

	public DiamondPropertySource(String name) {
		super(name);
	}


	@Override
	public String getProperty(String placeholder) {

		if (placeholder.startsWith(DiamondUtil.diamondPrefixString)) {
			return DiamondUtil.getValue(placeholder);
		}

        return null;

	}
	
}
