/*
 * Generates, at GWT compile time, a client class that implements an annotated service interface by
 * turning each of its methods into an HTTP JSON request. generate() writes a class extending
 * AbstractJSONServer whose constructor sets the host URL to the module base URL plus the optional
 * @Prefix. For each interface method it then builds the request URL from @Request and the
 * parameter placeholders, attaches a parser for the AsyncCallback's type argument, and sends the
 * remaining parameters as request parameters. When @Cache is present, it also stores successful
 * responses and serves a cached copy before sending. getCacheKey supplies the cache-key expression
 * and getParameterName supplies the request name of each parameter.
 */
package org.calvovio.rebind;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.ext.Generator;
import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JMethod;
import com.google.gwt.core.ext.typeinfo.JParameter;
import com.google.gwt.core.ext.typeinfo.JParameterizedType;
import com.google.gwt.http.client.URL;

import java.util.Collection;
import java.util.HashSet;

import org.calvovio.client.server.AbstractJSONServer;
import org.calvovio.client.server.AsyncCallback;
import org.calvovio.client.server.Cache;
import org.calvovio.client.server.Modified;
import org.calvovio.client.server.Prefix;
import org.calvovio.client.server.Request;
import org.calvovio.client.server.RequestParam;
import org.calvovio.logger.Log;
import org.calvovio.rebind.parser.JSONParsers;

public class JSONServerGenerator extends Generator {

  private String getCacheKey(final Cache cache, final JClassType returnType, final String id) {
    if (cache == null) {
      return null;
    }
    String prefix = returnType.getSimpleSourceName();
    if (!cache.value().equals("#class")) {
      prefix = cache.value();
    }
    final String key;
    if (id == null || cache.key() == Cache.Behaviour.SINGLETON) {
      key = String.format("\"%s\"", prefix);
    } else {
      key = String.format("\"%s:\" + %s", prefix, id);
    }
    return key;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.google.gwt.core.ext.Generator#generate(com.google.gwt.core.ext.TreeLogger,
   * com.google.gwt.core.ext.GeneratorContext, java.lang.String)
   */
  @Override
  public String generate(final TreeLogger logger, final GeneratorContext context, final String requestedClassName)
      throws UnableToCompleteException {
    // The implementation is named after the requested type plus "Impl", in the same package, with
    // the dots of a nested name made underscores. That qualified name is returned even when writer
    // is null and nothing is written.
    final JClassType baseType = context.getTypeOracle().findType(requestedClassName);
    final JClassType callback = context.getTypeOracle().findType(AsyncCallback.class.getCanonicalName());

    final String packageName = baseType.getPackage().getName();
    final String className = baseType.getName().replace(".", "_") + "Impl";

    final ClassWriter writer = ClassWriter.createClass(packageName, className, context, logger);
    if (writer != null) {
      final JSONParsers parsers = new JSONParsers(context.getTypeOracle());

      writer.writeImport(AbstractJSONServer.class);
      writer.writeImport(Log.class);
      writer.writeImport(GWT.class);
      writer.writeImport(URL.class);
      writer.writeImport(Request.Method.class);
      writer.newline();
      writer.write("public class %s extends AbstractJSONServer implements %s", className, baseType.getName());
      writer.writeSectionStart();
      writer.newline();

      // With no prefix, request paths sit directly under the module base URL. A prefix such as api
      // gets a trailing slash, so a request path items resolves to the module base plus api/items.
      String baseURL = "";
      final Prefix prefix = baseType.getAnnotation(Prefix.class);
      if (prefix != null && prefix.value() != null) {
        baseURL = prefix.value();
        if (!baseURL.endsWith("/")) {
          baseURL += "/";
        }
      }

      writer.write("public %s()", className);
      writer.writeSectionStart();
      writer.write("setHostURL(GWT.getModuleBaseURL() + \"%s\");", baseURL);
      writer.writeSectionEnd();

      // Each interface method becomes one override whose body builds the url, creates and
      // configures a JSONRequest, may consult the cache, and finally sends the request, in that
      // order.
      for (final JMethod method : baseType.getMethods()) {
        writer.newline();
        writer.write("@Override");
        // Reuses the interface method's own declaration as the override's header, so the parameter
        // names spliced into the body below match it.
        writer.write(method.getReadableDeclaration(false, true, true, false, true));

        writer.writeSectionStart();

        final Request request = method.getAnnotation(Request.class);
        // Without a @Request value the method name is the path, so a method list() requests
        // getHostURL() + "list".
        String requestPath = method.getName();
        if (request != null && request.value() != null) {
          requestPath = request.value();
        }

        JParameter callbackParam = null;
        JClassType callbackType = null;
        JParameter idParam = null;

        // The response type is the first type argument of a parameterized parameter whose base
        // type is assignable to AsyncCallback, so a raw callback is not recognised and the method
        // gets an untyped request. The id parameter is the one named id or key in any letter case.
        // If several parameters match, the last one wins.
        for (final JParameter param : method.getParameters()) {
          final JParameterizedType type = param.getType().isParameterized();
          if (type != null && type.getBaseType().isAssignableTo(callback)) {
            callbackType = type.getTypeArgs()[0];
            callbackParam = param;
          }
          if (param.getName().toLowerCase().equals("id") || param.getName().toLowerCase().equals("key")) {
            idParam = param;
          }
        }

        Cache cache = null;
        JMethod modifiedMethod = null;
        JMethod idMethod = null;
        // @Cache is read only when a typed callback exists, so it has no effect on other methods.
        // In the response type, the last @Modified method supplies the last-modified value and a
        // method named getid in any case supplies the id for cache keys.
        if (callbackType != null) {
          cache = method.getAnnotation(Cache.class);
          for (final JMethod m : callbackType.getMethods()) {
            if (m.getAnnotation(Modified.class) != null) {
              modifiedMethod = m;
            }
            if (m.getName().toLowerCase().equals("getid")) {
              idMethod = m;
            }
          }
        }

        // "{name}" placeholders use the request name, but the Java parameter name is spliced in.
        // Non-String values go through their parser's write(). The value is encoded as one path
        // segment, so a "/", " " or "?" in it does not change the request path.
        String urlString = String.format("final String url = getHostURL() + \"%s\";", requestPath);
        final Collection<JParameter> urlParams = new HashSet<JParameter>();
        for (final JParameter parameter : method.getParameters()) {
          if (parameter == callbackParam) {
            continue; // don't add callback as parameter
          }

          final String paramName = getParameterName(parameter);
          final String param;
          if (parameter.getType().getQualifiedSourceName().equals("java.lang.String")) {
            param = parameter.getName();
          } else {
            param = String.format("%s.write(%s)", parsers.getParserInstance(parameter.getType(), context, logger),
                parameter.getName());
          }

          // A trailing placeholder also removes the closing quote, so "items/{id}" becomes ... +
          // "items/" + URL.encodePathSegment(id). A placeholder in the middle keeps a following
          // literal: "items/{id}/tags" becomes ... + "items/" + URL.encodePathSegment(id) + "/tags".
          if (requestPath.endsWith("{" + paramName + "}")) {
            urlString = urlString.replace("{" + paramName + "}\"", "\" + URL.encodePathSegment(" + param + ")");
            urlParams.add(parameter);
          } else if (requestPath.contains("{" + paramName + "}")) {
            urlString = urlString.replace("{" + paramName + "}", "\" + URL.encodePathSegment(" + param + ") + \"");
            urlParams.add(parameter);
          }
        }
        writer.write(urlString);

        // Every successful response is stored as its raw string, under the key that is looked up
        // below. The key uses the response's getId when a parameter gives the lookup an id, the id
        // parameter when the response has no getId, otherwise the plain prefix key.
        if (cache != null) {
          // For get(String id, AsyncCallback<User> cb) where User has getId(), the stored key
          // becomes "User:" + value.getId(), which lines up with the lookup by the id argument
          // below.
          String id = idParam == null ? null : idParam.getName();
          for (final JParameter parameter : method.getParameters()) {
            if (idMethod != null && (parameter == idParam || parameter.getType().equals(callbackType))) {
              id = "value." + idMethod.getName() + "()";
            }
          }
          // With a cache, the request is an anonymous JSONRequest subclass whose onSuccess stores
          // the raw response string. The closing "};" ends that anonymous class expression as a
          // statement.
          writer.write("final JSONRequest<%1$s> request = new JSONRequest<%1$s>(url)", callbackType.getParameterizedQualifiedSourceName());
          writer.writeSectionStart();
          writer.write("public void onSuccess(final String string, final %s value)", callbackType.getParameterizedQualifiedSourceName());
          writer.writeSectionStart();
          writer.write("cache(%s, string);", getCacheKey(cache, callbackType, id));
          writer.writeSectionEnd();
          writer.outdent();
          writer.write("};");
          writer.write("request.setParser(%s);", parsers.getParserInstance(callbackType, context, logger));
        } else if (callbackType != null) {
          writer.write("final JSONRequest<%1$s> request = new JSONRequest<%1$s>(url);",
              callbackType.getParameterizedQualifiedSourceName());
          writer.write("request.setParser(%s);", parsers.getParserInstance(callbackType, context, logger));
        } else {
          writer.write("final JSONRequest request = new JSONRequest(url);");
        }

        // The HTTP method is set only when @Request is present.
        if (request != null) {
          writer.write("request.setMethod(Method.%s);", request.method().name());
        }

        /* Parameters that are not in the url become request parameters */
        boolean checked = false;
        for (final JParameter parameter : method.getParameters()) {
          if (parameter == callbackParam) {
            continue; // url parameter or callback parameter should not be added here
          }

          final String paramName = getParameterName(parameter);
          if (urlParams.contains(parameter)) {
            // Already in the url, but it may still give the cache id below.
          } else if (parameter.getType().getQualifiedSourceName().equals("java.lang.String")) {
            writer.write("request.setParameter(\"%s\", %s);", paramName, parameter.getName());
          } else {
            writer.write("request.setParameter(\"%s\", %s.write(%s));", paramName,
                parsers.getParserInstance(parameter.getType(), context, logger), parameter.getName());
          }

          // Only AUTO caches look up by id. The first parameter that is the id parameter, or that
          // has the response type when that type has getId, gives the key; this includes
          // parameters already placed in the url. On a hit the callback gets the cached value at
          // once and, if there is a @Modified method, the request carries its last-modified value.
          // The request is still sent afterwards.
          if (!checked && cache != null && cache.key() == Cache.Behaviour.AUTO) {
            String id = null;
            if (parameter == idParam) {
              id = parameter.getName();
            } else if (parameter.getType().equals(callbackType) && idMethod != null) {
              id = parameter.getName() + "." + idMethod.getName() + "()";
            }
            if (id != null) {
              writer.write("final %s cached = getCached(%s, %s);", callbackType.getParameterizedQualifiedSourceName(),
                  getCacheKey(cache, callbackType, id),
                  parsers.getParserInstance(callbackType, context, logger));
              writer.write("if(cached != null)");
              writer.writeSectionStart();
              if (modifiedMethod != null) {
                writer.write("request.setLastModified(cached.%s());", modifiedMethod.getName());
              }
              // callbackParam is non-null here, because a cache is only read when a typed callback
              // was found.
              writer.write("%s.onSuccess(cached);", callbackParam.getName());
              writer.writeSectionEnd();
              checked = true;
            }
          }
        }
        // When no id-based lookup was written, either because the behaviour is not AUTO or because
        // no parameter supplies an id, the lookup uses the plain prefix key.
        if (cache != null && !checked) {
          writer.write("final %s cached = getCached(%s, %s);", callbackType.getParameterizedQualifiedSourceName(),
              getCacheKey(cache, callbackType, null),
              parsers.getParserInstance(callbackType, context, logger));
          writer.write("if(cached != null)");
          writer.writeSectionStart();
          if (modifiedMethod != null) {
            writer.write("request.setLastModified(cached.%s());", modifiedMethod.getName());
          }
          writer.write("%s.onSuccess(cached);", callbackParam.getName());
          writer.writeSectionEnd();
        }

        // Methods without a typed callback send with null as the callback.
        if (callbackParam == null) {
          writer.write("request.send(null);");
        } else {
          writer.write("request.send(%s);", callbackParam.getName());
        }

        writer.writeSectionEnd();
      }

      writer.writeSectionEnd();

      writer.commit(context, logger);

    }

    return String.format("%s.%s", packageName, className);
  }

  /**
   * Retrieve the request name of the parameter: the {@link RequestParam} value if present, otherwise the
   * parameter name
   */
  private String getParameterName(final JParameter parameter) {
    final RequestParam request = parameter.getAnnotation(RequestParam.class);
    final String paramName;
    if (request != null) {
      paramName = request.value();
    } else {
      paramName = parameter.getName();
    }

    return paramName;
  }
}
