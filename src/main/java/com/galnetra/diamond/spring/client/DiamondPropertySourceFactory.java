/*
 * Builds a DiamondPropertySource under the requested name and ignores the given resource. This
 * suits use as the factory of a @PropertySource declaration.
 */
package com.galnetra.diamond.spring.client;

import java.io.IOException;

import org.springframework.core.env.PropertySource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertySourceFactory;

public class DiamondPropertySourceFactory implements PropertySourceFactory {

	@Override
	public PropertySource<?> createPropertySource(String name, EncodedResource resource) throws IOException {


		return new DiamondPropertySource(name);

	}
}
