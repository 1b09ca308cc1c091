/*
 * Sends placeholders that start with "diamond:" to DiamondUtil.getValue, which reads them from
 * Diamond. All other placeholders go to the parent class, which reads the local properties.
 */
package com.galnetra.diamond.spring.client;

import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class DiamondAndPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {

	@Override
	protected String resolvePlaceholder(String placeholder, Properties props) {
		if (placeholder.startsWith(DiamondUtil.diamondPrefixString)) {
			return DiamondUtil.getValue(placeholder);
		}
		return super.resolvePlaceholder(placeholder, props);
	}

}
