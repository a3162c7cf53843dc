package org.calvovio.rebind;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;

import java.io.PrintWriter;

/**
 * Writes the source of one generated class: imports first, then lines indented by section.
 */
public class ClassWriter {

  private static final String INDENT = "  ";

  /**
   * Returns null when the class has already been generated in this context.
   */
  public static ClassWriter createClass(final String packageName, final String className, final GeneratorContext context,
      final TreeLogger logger) {
    final PrintWriter printWriter = context.tryCreate(logger, packageName, className);
    if (printWriter == null) {
      return null;
    }
    printWriter.println("package " + packageName + ";");
    printWriter.println();
    return new ClassWriter(printWriter);
  }

  private final PrintWriter printWriter;
  private int indent = 0;

  private ClassWriter(final PrintWriter printWriter) {
    this.printWriter = printWriter;
  }

  public void writeImport(final Class<?> clazz) {
    printWriter.println("import " + clazz.getCanonicalName() + ";");
  }

  public void write(final String format, final Object... args) {
    for (int i = 0; i < indent; i++) {
      printWriter.print(INDENT);
    }
    printWriter.println(String.format(format, args));
  }

  public void newline() {
    printWriter.println();
  }

  public void writeSectionStart() {
    write("{");
    indent++;
  }

  public void writeSectionEnd() {
    outdent();
    write("}");
  }

  public void outdent() {
    indent--;
  }

  public void commit(final GeneratorContext context, final TreeLogger logger) {
    context.commit(logger, printWriter);
  }
}
