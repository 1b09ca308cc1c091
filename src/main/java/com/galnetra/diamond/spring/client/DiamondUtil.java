/*
 * Reads configuration from the Diamond config service in two ways. getValue resolves a
 * "diamond:<dataId>#<group>" placeholder for the placeholder and property-source classes.
 * initBeanWithDiamondConfigAndAddListener fills a bean's fields and sets them again whenever
 * Diamond pushes a change. For fields, the dataId comes from the class prefix plus @DiamondValue
 * or the field name, and the group from @DiamondValue or the class annotation. parseObject then
 * converts the text to the field's type.
 */
package com.galnetra.diamond.spring.client;

import com.galnetra.diamond.spring.client.value.DiamondConfigurationProperties;
import com.galnetra.diamond.spring.client.value.DiamondIgnore;
import com.galnetra.diamond.spring.client.value.DiamondValue;
import com.taobao.diamond.client.Diamond;
import com.taobao.diamond.manager.ManagerListenerAdapter;
import com.taobao.middleware.logger.Logger;
import com.taobao.middleware.logger.LoggerFactory;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.core.annotation.AnnotationUtils;

public class DiamondUtil {
	private static final Logger log = LoggerFactory.getLogger(DiamondPropertySource.class);

	private static String  dataIdAndGroupSplitString = "#";

	/**
	 * The placeholder classes test names for this prefix with startsWith before they call
	 * getValue, and getValue strips it again.
	 */
	public static String diamondPrefixString = "diamond:";

	/**
	 * Passed as the timeout to every Diamond.getConfig call in this class.
	 */
	private static int timeoutMs = 5000;


	// placeholder format: diamond:<dataId>#<group>
	public static String getValue(String placeholder) {

		// Example: "diamond:app.timeout#DEFAULT" gives dataId "app.timeout" and group "DEFAULT".
		// Without "#", the whole key becomes the dataId and the group is empty.
		String diamondKey = StringUtils.substringAfter(placeholder, diamondPrefixString);
		String dataId = StringUtils.substringBefore(diamondKey, dataIdAndGroupSplitString);
		String group = StringUtils.substringAfter(diamondKey, dataIdAndGroupSplitString);
		try {
			String diamondValue = Diamond.getConfig(dataId, group, timeoutMs);
			log.debug(String.format("prop from diamond,[%s=%s]", placeholder, diamondValue));
			// A blank or null value fails resolution rather than injecting an empty string.
			if (StringUtils.isBlank(diamondValue)) {
				throw new RuntimeException(String.format("Diamond prop is Empty! %s, [%s,%s]", placeholder, dataId, group));
			}

			return diamondValue;

		} catch (IOException e) {
			// Rethrown as unchecked, because the calling resolve methods declare no IOException.
			throw new RuntimeException(String.format("Load diamond prop fail! %s, [%s,%s]", placeholder, dataId, group), e);
		}
	}


	/**
	 * Sets each declared instance field (not inherited or static ones) from Diamond and registers a
	 * listener so later changes rewrite the field.
	 */
	public static Object initBeanWithDiamondConfigAndAddListener(Object bean) throws BeansException {

		DiamondConfigurationProperties annotation = AnnotationUtils.findAnnotation(bean.getClass(),
		  DiamondConfigurationProperties.class);

		// Without a class annotation, both stay empty, so each field then needs its own
		// @DiamondValue group or it is skipped at the blank check.
		String propGroup = "";

		String prefix = "";
		if (annotation != null) {
			propGroup = annotation.group();
			prefix = annotation.prefix();
		}

		Class clz = bean.getClass();

		try {

			Field[] fields = clz.getDeclaredFields();

			for (final Field field : fields) {

				// Only field-level @DiamondIgnore is checked here.
				if (containsDiamondIgnoreAnnotation(field) || Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				String dataId = getDiamondDataId(field, prefix);
				String group = getDiamondGroup(field, propGroup);

				if (StringUtils.isBlank(dataId) || StringUtils.isBlank(group)) {
					continue;
				}

				// A conversion failure here, such as "abc" into an int field, escapes this method
				// uncaught, unlike in the listener below.
				String fieldValue = Diamond.getConfig(dataId, group, timeoutMs);

				// Needed to write private fields; the listener reuses the same Field object.
				field.setAccessible(true);

				field.set(bean, parseObject(field, fieldValue));

				// keep the field in sync with later config changes
				Diamond.addListener(dataId, group, new ManagerListenerAdapter() {
					@Override
					public void receiveConfigInfo(String configInfo) {
						try {
							// If parsing fails, the catch leaves the previous field value in place
							// and only logs.
							field.set(bean, parseObject(field, configInfo));

							log.info("RELOAD_OK", String.format("reload diamond prop, (%s,%s)=%s"
							  , group, field.getName(), configInfo));
						} catch (Exception e) {

							try {
								log.error("RELOAD_ERROR", "", String.format("reload diamond prop, (%s,%s)=%s, invalid: \"%s\""
								  , group, field.getName(), field.get(bean), configInfo));
							} catch (Exception e1) {
							}

						}

					}
				});

			}

			return bean;

		} catch (IOException | IllegalAccessException e) {
			// An IOException from getConfig or an IllegalAccessException from set becomes a
			// BeanCreationException named after the bean class.
			throw new BeanCreationException(clz.getName(), e.getMessage(), e);
		}
	}


	private static boolean containsDiamondIgnoreAnnotation(Field field) {
		Annotation[] annotations = field.getAnnotations();
		if (annotations == null) {
			return false;
		}

		for (Annotation annotation : annotations) {
			if (annotation instanceof DiamondIgnore) {
				return true;
			}
		}

		return false;

	}


	/**
	 * Chooses a parser by the field type's name, so "int" and "java.lang.Integer" share a case.
	 * Boolean.parseBoolean gives false for anything but "true" in any case, and unlisted types
	 * return null.
	 */
	private static Object parseObject(Field field, String diamondValue) {

		switch (field.getType().getName()) {
			case "java.lang.String":
				return diamondValue;

			case "java.lang.Integer":
			case "int":
				return Integer.parseInt(diamondValue);

			case "java.lang.Long":
			case "long":
				return Long.parseLong(diamondValue);

			case "java.lang.Float":
			case "float":
				return Float.parseFloat(diamondValue);

			case "java.lang.Double":
			case "double":
				return Double.parseDouble(diamondValue);

			case "java.lang.Boolean":
			case "boolean":
				return Boolean.parseBoolean(diamondValue);

			case "java.lang.Byte":
			case "byte":
				return Byte.parseByte(diamondValue);
			default:
				break;
		}


		return null;
	}


	private static String getDiamondDataId(Field field,String prefix) {

		Annotation[] annotations = field.getAnnotations();
		if (annotations == null) {
			return null;
		}

		if(!StringUtils.isBlank(prefix)) {
			// Example: prefix "db" with field url gives "db.url", and @DiamondValue("jdbcUrl")
			// gives "db.jdbcUrl".
			prefix = prefix + ".";
		}
		DiamondValue diamondValue = AnnotationUtils.getAnnotation(field, DiamondValue.class);
		if (diamondValue != null) {
			return prefix+diamondValue.value();
		}
		return prefix+field.getName();

	}

	private static String getDiamondGroup(Field field, String group) {

		Annotation[] annotations = field.getAnnotations();
		if (annotations == null) {
			return group;
		}


		// A non-blank group on the field overrides the class-level group.
		DiamondValue diamondValue = field.getAnnotation(DiamondValue.class);
		if (diamondValue != null) {
			String g = diamondValue.group();

			if (!StringUtils.isBlank(g)) {
				return g;
			}

			return group;

		}

		return group;

	}

}
