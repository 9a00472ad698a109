/*
 * Reads the BugPattern annotation of one class and turns its attributes into a documentation
 * value, or yields nothing when the class lacks the annotation. Values come straight from the
 * annotation except the name, which falls back to the simple class name, and the suppression
 * annotations, which need special handling while javac is still compiling the class.
 */
package tech.raltarel.errorprone.documentation;

import static com.google.common.collect.ImmutableList.toImmutableList;

import com.google.common.collect.ImmutableList;
import com.google.errorprone.BugPattern;
import com.sun.source.util.TreePath;
import com.sun.source.util.Trees;

import java.net.URI;
import java.util.Arrays;
import java.util.Optional;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.MirroredTypesException;
import javax.lang.model.type.TypeMirror;

/** Extracts the documentation of a class annotated with {@link BugPattern}. */
final class BugPatternExtractor {
  private BugPatternExtractor() {}

  static Optional<BugPatternDocumentation> tryExtract(TreePath classPath, Trees trees) {
    // Assumes the path points at a class declaration, since the element is cast to TypeElement.
    TypeElement type = (TypeElement) trees.getElement(classPath);
    BugPattern annotation = type.getAnnotation(BugPattern.class);
    // An empty result makes the caller skip writing the bugpattern file for this class.
    if (annotation == null) {
      return Optional.empty();
    }

    // Arguments follow the accessor order of BugPatternDocumentation; an empty name attribute
    // becomes the simple class name, e.g. MyCheck when only summary and severity are set.
    return Optional.of(
        new AutoValue_BugPatternExtractor_BugPatternDocumentation(
            classPath.getCompilationUnit().getSourceFile().toUri(),
            type.getQualifiedName().toString(),
            annotation.name().isEmpty() ? type.getSimpleName().toString() : annotation.name(),
            ImmutableList.copyOf(annotation.altNames()),
            annotation.link(),
            ImmutableList.copyOf(annotation.tags()),
            annotation.summary(),
            annotation.explanation(),
            annotation.severity(),
            annotation.disableable(),
            suppressionAnnotations(annotation)));
  }

  /** javac gives the classes of an annotation that it compiles as types, in an exception. */
  private static ImmutableList<String> suppressionAnnotations(BugPattern annotation) {
    try {
      // This branch succeeds only when the annotation's classes are loaded, and then yields binary
      // names from Class.getName.
      return Arrays.stream(annotation.suppressionAnnotations())
          .map(Class::getName)
          .collect(toImmutableList());
    } catch (MirroredTypesException e) {
      // While javac compiles the annotated class, each class value is a type mirror whose text is
      // its qualified name, e.g. java.lang.Deprecated.
      return e.getTypeMirrors().stream().map(TypeMirror::toString).collect(toImmutableList());
    }
  }

  /**
   * The test expects these accessor names as the keys of the written JSON.
   */
  abstract static class BugPatternDocumentation {
    abstract URI source();

    abstract String fullyQualifiedName();

    abstract String name();

    abstract ImmutableList<String> altNames();

    abstract String link();

    abstract ImmutableList<String> tags();

    abstract String summary();

    abstract String explanation();

    abstract BugPattern.SeverityLevel severityLevel();

    abstract boolean canDisable();

    abstract ImmutableList<String> suppressionAnnotations();
  }
}
