package com.galnetra.diamond.spring.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.galnetra.diamond.spring.client.value.DiamondConfigurationProperties;
import com.galnetra.diamond.spring.client.value.DiamondIgnore;
import com.galnetra.diamond.spring.client.value.DiamondValue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.MapPropertySource;

/**
 * Runs each job through the real Diamond client against the stand-in server in stubs/, started
 * once for the whole run: the client's set-up is static for the JVM.
 */
class DiamondClientTest {

	/**
	 * Root of the served tree: one subfolder per group, holding one file per dataId.
	 */
	static Path folder;

	static Process server;

	@BeforeAll
	static void startStandIn() throws Exception {
		folder = Files.createTempDirectory("diamond");
		int port;
		// Binding to port 0 lets the OS choose a free port; the socket is closed so the child
		// process can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
		  "stubs/DiamondServer.java", String.valueOf(port), folder.toString()).inheritIO().start();
		// Polls every 100 ms until a connection succeeds, and rethrows the last IOException after
		// 301 failed tries, about 30 seconds.
		for (int tries = 0; ; tries++) {
			try (Socket socket = new Socket("localhost", port)) {
				break;
			} catch (IOException e) {
				if (tries > 300) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		System.setProperty("address.server.domain", "localhost");
		System.setProperty("address.server.port", String.valueOf(port));
	}

	@AfterAll
	static void stopStandIn() {
		server.destroy();
	}

	/**
	 * Overwrites any earlier file, and the server rereads files on each request, so a later put
	 * changes the value clients see.
	 */
	static void put(String group, String dataId, String content) throws Exception {
		Files.createDirectories(folder.resolve(group));
		Files.writeString(folder.resolve(group).resolve(dataId), content);
	}

	static class Names {
		/**
		 * "diamond:" marks a Diamond lookup, and the text after '#' is the group, so this reads
		 * dataId app.name in group PLACEHOLDER.
		 */
		@Value("${diamond:app.name#PLACEHOLDER}")
		String diamond;

		@Value("${app.owner}")
		String local;
	}

	static class PlaceholderConfig {
		@Bean
		static DiamondAndPropertyPlaceholderConfigurer configurer() {
			DiamondAndPropertyPlaceholderConfigurer configurer = new DiamondAndPropertyPlaceholderConfigurer();
			Properties local = new Properties();
			local.setProperty("app.owner", "ops");
			configurer.setProperties(local);
			return configurer;
		}
	}

	@Import(Names.class)
	static class ResolvedConfig extends PlaceholderConfig {
	}

	static class Missing {
		@Value("${diamond:app.missing#PLACEHOLDER}")
		String value;
	}

	@Import(Missing.class)
	static class MissingConfig extends PlaceholderConfig {
	}

	@Test
	void placeholderConfigurerResolvesDiamondAndLocalPlaceholders() throws Exception {
		put("PLACEHOLDER", "app.name", "shop");
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ResolvedConfig.class)) {
			Names names = context.getBean(Names.class);
			assertThat(names.diamond).isEqualTo("shop");
			assertThat(names.local).isEqualTo("ops");
		}
		// A Diamond placeholder with no file behind it fails the whole context start; the stack
		// trace is checked because the message can be wrapped in other exceptions.
		assertThatThrownBy(() -> new AnnotationConfigApplicationContext(MissingConfig.class))
		  .hasStackTraceContaining("Diamond prop is Empty!");
	}

	@Configuration
	@PropertySource(name = "diamond", value = "diamond", factory = DiamondPropertySourceFactory.class)
	static class SourceConfig {
		@Value("${diamond:app.name#SOURCE}")
		String name;
	}

	@Test
	void propertySourceAnswersDiamondNamesAndPassesOthersOn() throws Exception {
		put("SOURCE", "app.name", "catalog");
		put("DEFAULT_GROUP", "app.region", "north");
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(SourceConfig.class)) {
			// Added last, so a name the diamond source does not answer falls through to this map.
			context.getEnvironment().getPropertySources().addLast(new MapPropertySource("local", Map.of("app.owner", "ops")));
			assertThat(context.getBean(SourceConfig.class).name).isEqualTo("catalog");
			// With no '#group' the lookup uses DEFAULT_GROUP.
			assertThat(context.getEnvironment().getProperty("diamond:app.region")).isEqualTo("north");
			assertThat(context.getEnvironment().getProperty("app.owner")).isEqualTo("ops");
		}
	}

	/**
	 * Each field's key is prefix plus '.' plus field name, so url reads db.url in group BIND.
	 */
	@DiamondConfigurationProperties(group = "BIND", prefix = "db")
	static class DbSettings {
		private static final long serialVersionUID = 1L;
		String url;
		int port;
		Long maxRows;
		double ratio;
		boolean ssl;

		@DiamondValue(value = "user", group = "SECRETS")
		String user;

		@DiamondValue(data = "timeout")
		Integer timeout;

		@DiamondIgnore
		String note = "local";
	}

	@Test
	void bindsDeclaredFieldsFromDiamond() throws Exception {
		put("BIND", "db.url", "jdbc:h2:mem:shop");
		put("BIND", "db.port", "5432");
		// Above the int range, so the value only fits because maxRows is a Long.
		put("BIND", "db.maxRows", "9000000000");
		put("BIND", "db.ratio", "0.75");
		// Upper-case TRUE still binds as true.
		put("BIND", "db.ssl", "TRUE");
		// The field's own group replaces BIND, and the key keeps the db prefix.
		put("SECRETS", "db.user", "admin");
		put("BIND", "db.timeout", "30");
		// A file exists for note, yet the ignored field must keep its initial value.
		put("BIND", "db.note", "from diamond");
		DbSettings settings = (DbSettings) DiamondUtil.initBeanWithDiamondConfigAndAddListener(new DbSettings());
		assertThat(settings.url).isEqualTo("jdbc:h2:mem:shop");
		assertThat(settings.port).isEqualTo(5432);
		assertThat(settings.maxRows).isEqualTo(9000000000L);
		assertThat(settings.ratio).isEqualTo(0.75);
		assertThat(settings.ssl).isTrue();
		assertThat(settings.user).isEqualTo("admin");
		assertThat(settings.timeout).isEqualTo(30);
		assertThat(settings.note).isEqualTo("local");
	}

	/**
	 * With no prefix the key is just the field name, maxUsers.
	 */
	@DiamondConfigurationProperties(group = "LISTEN")
	static class Limits {
		int maxUsers;
	}

	@Test
	void listenerRewritesFieldAndKeepsItOnBadValue() throws Exception {
		put("LISTEN", "maxUsers", "10");
		Limits limits = (Limits) DiamondUtil.initBeanWithDiamondConfigAndAddListener(new Limits());
		assertThat(limits.maxUsers).isEqualTo(10);
		put("LISTEN", "maxUsers", "20");
		// Waits up to about 10 seconds for the listener to apply the new value.
		for (int tries = 0; limits.maxUsers != 20 && tries < 100; tries++) {
			Thread.sleep(100);
		}
		assertThat(limits.maxUsers).isEqualTo(20);
		// A value that can't be parsed as int must leave the last good value in place.
		put("LISTEN", "maxUsers", "many");
		Thread.sleep(3000);
		assertThat(limits.maxUsers).isEqualTo(20);
	}
}
