package com.galnetra.diamond.spring.client.example;

import com.galnetra.diamond.spring.client.DiamondAndPropertyPlaceholderConfigurer;
import com.galnetra.diamond.spring.client.DiamondPropertySourceFactory;
import com.galnetra.diamond.spring.client.DiamondUtil;
import com.galnetra.diamond.spring.client.value.DiamondConfigurationProperties;

import java.util.Properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * A Spring context that takes its settings from Diamond in the three ways the library offers.
 * The README tells how to start the stand-in server and run it.
 */
@Configuration
@PropertySource(name = "diamond", value = "diamond", factory = DiamondPropertySourceFactory.class)
public class DiamondExample {

	/**
	 * Fields read group EXAMPLE under keys shop.name and shop.maxOrders.
	 */
	@DiamondConfigurationProperties(group = "EXAMPLE", prefix = "shop")
	public static class ShopSettings {
		private String name;
		private int maxOrders;
	}

	@Bean
	public static DiamondAndPropertyPlaceholderConfigurer placeholderConfigurer() {
		DiamondAndPropertyPlaceholderConfigurer configurer = new DiamondAndPropertyPlaceholderConfigurer();
		Properties local = new Properties();
		local.setProperty("app.owner", "example team");
		configurer.setProperties(local);
		return configurer;
	}

	@Bean
	public String greeting(@Value("${diamond:app.greeting#EXAMPLE}, from ${app.owner}") String greeting) {
		return greeting;
	}

	@Bean
	public ShopSettings shopSettings() {
		// The returned bean is already filled and has a listener, so later changes on the server
		// update its fields.
		return (ShopSettings) DiamondUtil.initBeanWithDiamondConfigAndAddListener(new ShopSettings());
	}

	public static void main(String[] args) {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(DiamondExample.class)) {
			ShopSettings shop = context.getBean(ShopSettings.class);
			System.out.println("placeholder configurer: " + context.getBean("greeting"));
			// No group is given, so this reads app.region from DEFAULT_GROUP.
			System.out.println("property source: region = " + context.getEnvironment().getProperty("diamond:app.region"));
			System.out.println("bound bean: name = " + shop.name + ", maxOrders = " + shop.maxOrders);
		}
	}
}
