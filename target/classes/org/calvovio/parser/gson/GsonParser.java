package org.calvovio.parser.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.calvovio.parser.Parser;

/**
 * A GSON json parser.
 */
public class GsonParser implements Parser {

	private final Gson gson;


	public GsonParser() {
		// Dates use a year-month-day pattern with 24-hour time and seconds, and fields marked
		// ParseExclude are left out.
		final GsonBuilder builder = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").setExclusionStrategies(new AnnotationExclusionStrategy());
		gson = builder.create();
	}

	/**
	 * Same as the default, but fields with any of the given annotations are left out as well.
	 */
	public GsonParser(Class<? extends Annotation>... annotations) {
		final GsonBuilder builder = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").setExclusionStrategies(new AnnotationExclusionStrategy(annotations));
		gson = builder.create();
	}

	/**
	 * The Gson and GsonBuilder constructors use the given configuration as is, without the date
	 * pattern or exclusion strategy.
	 */
	public GsonParser(Gson gson) {
		this.gson = gson;
	}

	public GsonParser(GsonBuilder builder) {
		gson = builder.create();
	}

	@Override
	public <T> T parse(Type type, final Reader reader) {

		return gson.fromJson(reader, type);
	}

	@Override
	public <T> T parse(Type type, final String content) {

		return gson.fromJson(content, type);
	}

	@Override
	public String write(final Object obj) {
		return gson.toJson(obj);
	}
}
