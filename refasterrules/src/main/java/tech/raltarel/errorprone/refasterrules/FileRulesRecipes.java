/*
 * Rewrites Java sources so that file and path code calls the java.nio.file APIs directly, as one
 * composite OpenRewrite recipe made of seventeen nested recipes. Each nested recipe returns a
 * visitor that lazily builds a before JavaTemplate and tests it against the node under the cursor.
 * On a match, the visitor builds an after template, fills it with the captured expressions and
 * embeds the result in place of the matched node. Each visitor is wrapped in a precondition, so it
 * runs only on source files that reference the types and methods its templates need and that
 * reference no Refaster or template-definition types. Templates live in visitor fields, so each is
 * parsed at most once per visitor instance and is reused for every node that visitor sees.
 */
package tech.raltarel.errorprone.refasterrules;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NullMarked;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor;
import org.openrewrite.java.tree.J;

/**
 * A {@link Recipe} that applies simplifications for expressions dealing with files.<br>
 *
 * @see <a
 *     href="https://error-prone.raltarel.tech/refasterrules/FileRules">FileRules</a>
 */
public class FileRulesRecipes extends Recipe {
  /** Instantiates a new instance of this recipe. */
  public FileRulesRecipes() {}

  @Override
  public String getDisplayName() {
    return "`FileRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    return "Refaster rules related to expressions dealing with files.\n"
        + "[Source](https://error-prone.raltarel.tech/refasterrules/FileRules).";
  }

  /**
   * Builds new instances of every nested recipe on each call. Arrays.asList returns a fixed-size
   * list, so callers cannot add or remove entries.
   */
  @Override
  public List<Recipe> getRecipeList() {
    // Seventeen entries, one per nested class below. A nested recipe left out of this list is not
    // run as part of this composite.
    return Arrays.asList(
        new PathOfRecipe(),
        new PathOfVarargsRecipe(),
        new PathIdentityRecipe(),
        new PathResolveSiblingPathRecipe(),
        new PathResolveSiblingStringRecipe(),
        new FilesReadStringWithCharsetRecipe(),
        new FilesReadStringRecipe(),
        new FilesCreateTempFileToFileRecipe(),
        new FilesCreateTempFileFileToPathToFileRecipe(),
        new PathToFileMkdirsOrFilesExistsRecipe(),
        new FileMkdirsOrFileExistsRecipe(),
        new FilesNewInputStreamPathOfRecipe(),
        new FilesNewInputStreamFileToPathRecipe(),
        new FilesNewOutputStreamPathOfRecipe(),
        new FilesNewOutputStreamFileToPathRecipe(),
        new FilesNewBufferedReaderRecipe(),
        new FilesNewBufferedReaderWithCharsetRecipe());
  }

  /** Prefer {@code Path#of(URI)} over less idiomatic alternatives. */
  @NullMarked
  public static class PathOfRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `FileRules.PathOf`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Path#of(URI)` over less idiomatic alternatives.";
    }

    /**
     * Creates a fresh visitor on each call. Its template fields start null and are filled on first
     * need, so parsing costs are paid at most once per visitor. When nothing matches, the after
     * template is never parsed at all.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      var visitor =
          new AbstractRefasterJavaVisitor() {
            // Pattern for the code to replace. It stays null until the first method invocation is
            // visited.
            JavaTemplate before;

            // Replacement pattern. It is built only after the first successful match, so a file
            // without a match never parses it.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (null == before) {
                // Matches Paths.get with a single URI argument. bindType declares Path as the type
                // of the matched expression.
                before =
                    JavaTemplate.builder("java.nio.file.Paths.get(#{uri:any(java.net.URI)})")
                        .bindType("java.nio.file.Path")
                        .build();
              }

              // Declared without a value because it is assigned inside the if condition. The
              // matcher is kept so the captured arguments can be read afterwards.
              JavaTemplate.Matcher matcher;

              // find() tests the node at the current cursor, which is elem. On success,
              // matcher.parameter(0) holds the expression bound to the uri placeholder.
              if ((matcher = before.matcher(getCursor())).find()) {
                // Requests removal of the Paths import. OpenRewrite removes it only if no other
                // use of Paths remains, so a file with a second, unmatched Paths call keeps the
                // import.
                maybeRemoveImport("java.nio.file.Paths");

                if (null == after) {
                  after =
                      JavaTemplate.builder("java.nio.file.Path.of(#{uri:any(java.net.URI)})")
                          .bindType("java.nio.file.Path")
                          .build();
                }

                // Applies the after template at the replace coordinates of elem, so the matched
                // call is swapped in place; for example, Paths.get(uri) becomes Path.of(uri).
                // SHORTEN_NAMES lets embed turn the fully qualified names of the template into
                // simple names with imports. Returning here skips the default traversal of the
                // replaced node.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }

              // No match here, so the default traversal continues and invocations nested inside
              // this one can still match.
              return super.visitMethodInvocation(elem, ctx);
            }
          };

      // Runs the visitor only on files that use URI, Path, Paths and a Paths.get method. Files
      // that reference the Refaster BeforeTemplate annotation or the OpenRewrite template
      // Semantics type are skipped. All six conditions must hold.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.net.URI", true),
              new UsesType<>("java.nio.file.Path", true),
              new UsesType<>("java.nio.file.Paths", true),
              new UsesMethod<>("java.nio.file.Paths get(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Prefer {@code Path#of(String, String...)} over less idiomatic alternatives. */
  @NullMarked
  public static class PathOfVarargsRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `FileRules.PathOfVarargs`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Path#of(String, String...)` over less idiomatic alternatives.";
    }

    /**
     * Same structure as PathOfRecipe, but for the String-based overload, so two arguments are
     * captured instead of one.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      var visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;

            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (null == before) {
                // The more placeholder is declared with anyArray, typed String[], to line up with
                // the varargs parameter of Paths.get(String, String...). The first argument is
                // captured on its own.
                before =
                    JavaTemplate.builder(
                            "java.nio.file.Paths.get(#{first:any(java.lang.String)},"
                                + " #{more:anyArray(java.lang.String)})")
                        .bindType("java.nio.file.Path")
                        .build();
              }

              JavaTemplate.Matcher matcher;

              if ((matcher = before.matcher(getCursor())).find()) {
                maybeRemoveImport("java.nio.file.Paths");

                // Built on the first match and reused for any later match in the same file.
                if (null == after) {
                  after =
                      JavaTemplate.builder(
                              "java.nio.file.Path.of(#{first:any(java.lang.String)},"
                                  + " #{more:anyArray(java.lang.String)})")
                          .bindType("java.nio.file.Path")
                          .build();
                }

                // matcher.parameter indices follow the placeholder order of the before template.
                // The after template lists first and more in the same order, so both pass through
                // unchanged.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }

              return super.visitMethodInvocation(elem, ctx);
            }
          };

      // Unlike PathOfRecipe, this does not require URI. Any file using Path, Paths and Paths.get
      // is visited, and the typed placeholders of the before template then restrict matches to the
      // String form.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.nio.file.Path", true),
              new UsesType<>("java.nio.file.Paths", true),
              new UsesMethod<>("java.nio.file.Paths get(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Prefer the {@code Path} as-is over more contrived alternatives. */
  @NullMarked
  public static class PathIdentityRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `FileRules.PathIdentity`";
    }

    @Override
    public String getDescription() {
      return "Prefer the `Path` as-is over more contrived alternatives.";
    }

    /**
     * Removes a round trip through java.io.File: p.toFile().toPath() becomes p.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      var visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;

            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (null == before) {
                // The placeholder binds the receiver of toFile. The template matches only when
                // toPath is called directly on the result of toFile, with nothing in between.
                before =
                    JavaTemplate.builder("#{path:any(java.nio.file.Path)}.toFile().toPath()")
                        .bindType("java.nio.file.Path")
                        .build();
              }

              JavaTemplate.Matcher matcher;

              // No maybeRemoveImport call here, because the matched chain names no type and so
              // leaves no import unused.
              if ((matcher = before.matcher(getCursor())).find()) {
                if (null == after) {
                  after =
                      JavaTemplate.builder("#{path:any(java.nio.file.Path)}")
                          .bindType("java.nio.file.Path")
                          .build();
                }

                // The after template is just the placeholder, so the whole call chain is replaced
                // by the captured Path expression. Path.toFile throws
                // UnsupportedOperationException for a path not associated with the default
                // provider, so rewritten code no longer throws in that case.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }

              return super.visitMethodInvocation(elem, ctx);
            }
          };

      // Requires both File.toPath and Path.toFile to appear somewhere in the file. The
      // precondition does not check that they form a chain; the template decides that.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.nio.file.Path", true),
              new UsesMethod<>("java.io.File toPath(..)", true),
              new UsesMethod<>("java.nio.file.Path toFile(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Prefer {@code Path#resolveSibling(Path)} over more fragile or more verbose alternatives. */
  @NullMarked
  public static class PathResolveSiblingPathRecipe extends Recipe {
    /**
     * Unlike most recipes here, the display name states the preference itself rather than naming
     * the Refaster template.
     */
    @Override
    public String getDisplayName() {
      return "Prefer `Path#resolveSibling(Path)` over more fragile or more verbose alternatives";
    }

    @Override
    public String getDescription() {
      return "<strong>Warning:</strong> this rewrite changes behavior when `path` has no parent: the\n"
          + " original code throws a `NullPointerException`, while the replacement handles this case\n"
          + " gracefully.";
    }

    /**
     * Rewrites path.getParent().resolve(other) into path.resolveSibling(other) when other is a
     * Path. The String overload has its own recipe below.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      var visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;

            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (null == before) {
                // Both placeholders are typed, and other must be a Path here, so a resolve(String)
                // call is left to the String recipe.
                before =
                    JavaTemplate.builder(
                            "#{path:any(java.nio.file.Path)}.getParent().resolve(#{other:any(java.nio.file.Path)})")
                        .bindType("java.nio.file.Path")
                        .build();
              }

              JavaTemplate.Matcher matcher;

              // Example: with path = a/b and other = c, both forms yield a/c. With path = b, which
              // has no parent, getParent() returns null and the replaced form throws, while
              // resolveSibling returns other, here c.
              if ((matcher = before.matcher(getCursor())).find()) {
                if (null == after) {
                  after =
                      JavaTemplate.builder(
                              "#{path:any(java.nio.file.Path)}.resolveSibling(#{other:any(java.nio.file.Path)})")
                          .bindType("java.nio.file.Path")
                          .build();
                }

                // parameter(0) is the receiver of getParent and parameter(1) is the resolve
                // argument. Both keep their order in the after template.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }

              // Invocations that do not match, including a getParent() call on its own, are
              // traversed normally.
              return super.visitMethodInvocation(elem, ctx);
            }
          };

      // The file must call Path.getParent and some Path.resolve overload. The same gate is used by
      // the String variant.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.nio.file.Path", true),
              new UsesMethod<>("java.nio.file.Path getParent(..)", true),
              new UsesMethod<>("java.nio.file.Path resolve(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Prefer {@code Path#resolveSibling(String)} over more fragile or more verbose alternatives. */
  @NullMarked
  public static class PathResolveSiblingStringRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Prefer `Path#resolveSibling(String)` over more fragile or more verbose alternatives";
    }

    @Override
    public String getDescription() {
      return "<strong>Warning:</strong> this rewrite changes behavior when `path` has no parent: the\n"
          + " original code throws a `NullPointerException`, while the replacement handles this case\n"
          + " gracefully.";
    }

    /**
     * Mirror of the Path variant with other typed as String, which selects Path.resolve(String)
     * and Path.resolveSibling(String).
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      var visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;

            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (null == before) {
                before =
                    JavaTemplate.builder(
                            "#{path:any(java.nio.file.Path)}.getParent().resolve(#{other:any(java.lang.String)})")
                        .bindType("java.nio.file.Path")
                        .build();
              }

              JavaTemplate.Matcher matcher;

              // Example: Path.of("x/y").getParent().resolve("z") matches with path =
              // Path.of("x/y") and other = "z". It becomes Path.of("x/y").resolveSibling("z"),
              // which evaluates to x/z.
              if ((matcher = before.matcher(getCursor())).find()) {
                if (null == after) {
                  after =
                      JavaTemplate.builder(
                              "#{path:any(java.nio.file.Path)}.resolveSibling(#{other:any(java.lang.String)})")
                          .bindType("java.nio.file.Path")
                          .build();
                }

                // Both captured expressions keep their positions, so the receiver stays in front
                // of resolveSibling and the String stays its argument.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }

              return super.visitMethodInvocation(elem, ctx);
            }
          };

      // Same preconditions as the Path variant, so a file that passes one passes both; the typed
      // templates split the matches by argument type.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.nio.file.Path", true),
              new UsesMethod<>("java.nio.file.Path getParent(..)", true),
              new UsesMethod<>("java.nio.file.Path resolve(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Prefer {@code Files#readString(Path, Charset)} over more contrived alternatives. */
  @NullMarked
  public static class FilesReadStringWithCharsetRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `FileRules.FilesReadStringWithCharset`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Files#readString(Path, Charset)` over more contrived alternatives.";
    }

    /**
     * The outer expression is a constructor call, new String(...), so matching happens in
     * visitNewClass rather than visitMethodInvocation.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      var visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;

            JavaTemplate after;

            @Override
            public J visitNewClass(J.NewClass elem, ExecutionContext ctx) {
              if (null == before) {
                // Matches new String(Files.readAllBytes(path), cs) and captures both arguments. A
                // one-argument String constructor, or a different inner call, does not match.
                before =
                    JavaTemplate.builder(
                            "new String(java.nio.file.Files.readAllBytes(#{path:any(java.nio.file.Path)}), #{cs:any(java.nio.charset.Charset)})")
                        .bindType("java.lang.String")
                        .build();
              }

              JavaTemplate.Matcher matcher;

              if ((matcher = before.matcher(getCursor())).find()) {
                if (null == after) {
                  after =
                      JavaTemplate.builder(
                              "java.nio.file.Files.readString(#{path:any(java.nio.file.Path)}, #{cs:any(java.nio.charset.Charset)})")
                          .bindType("java.lang.String")
                          .build();
                }

                // Example: new String(Files.readAllBytes(p), StandardCharsets.UTF_16) becomes
                // Files.readString(p, StandardCharsets.UTF_16), with parameter(0) = p and
                // parameter(1) = the charset expression.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }

              // Constructor calls that do not match are traversed by default, which also visits
              // their arguments.
              return super.visitNewClass(elem, ctx);
            }
          };

      // The String <init> entry requires some String constructor call in the file, and
      // readAllBytes must also appear. All seven conditions must hold.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.nio.charset.Charset", true),
              new UsesType<>("java.nio.file.Files", true),
              new UsesType<>("java.nio.file.Path", true),
              new UsesMethod<>("java.lang.String <init>(..)", true),
              new UsesMethod<>("java.nio.file.Files readAllBytes(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Prefer {@code Files#readString(Path)} over more verbose alternatives. */
  @NullMarked
  public static class FilesReadStringRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `FileRules.FilesReadString`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Files#readString(Path)` over more verbose alternatives.";
    }

    /**
     * Drops an explicit UTF_8 argument, because Files.readString(Path) decodes as UTF-8 and the
     * result stays the same.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      var visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;

            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (null == before) {
                // Matches only the constant StandardCharsets.UTF_8 as the second argument. Any
                // other charset expression is left alone.
                before =
                    JavaTemplate.builder(
                            "java.nio.file.Files.readString(#{path:any(java.nio.file.Path)},"
                                + " java.nio.charset.StandardCharsets.UTF_8)")
                        .bindType("java.lang.String")
                        .build();
              }

              JavaTemplate.Matcher matcher;

              if ((matcher = before.matcher(getCursor())).find()) {
                // The argument may have relied on the class import or on a static import of UTF_8.
                // Each import is removed only if nothing else in the file still uses it.
                maybeRemoveImport("java.nio.charset.StandardCharsets");
                maybeRemoveImport("java.nio.charset.StandardCharsets.UTF_8");

                if (null == after) {
                  after =
                      JavaTemplate.builder("java.nio.file.Files.readString(#{path:any(java.nio.file.Path)})")
                          .bindType("java.lang.String")
                          .build();
                }

                // Example: Files.readString(p, StandardCharsets.UTF_8) becomes
                // Files.readString(p).
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }

              return super.visitMethodInvocation(elem, ctx);
            }
          };

      // Requires a Files.readString call of any overload; the template then picks out the
      // two-argument form with UTF_8.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.nio.file.Files", true),
              new UsesType<>("java.nio.file.Path", true),
              new UsesMethod<>("java.nio.file.Files readString(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /**
   * Prefer {@code Files#createTempFile(String, String, FileAttribute[])} over less secure
   * alternatives.
   */
  @NullMarked
  public static class FilesCreateTempFileToFileRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Prefer `Files#createTempFile(String, String, FileAttribute[])` over less secure"
          + " alternatives";
    }

    @Override
    public String getDescription() {
      return "Note that `File#createTempFile` treats the given prefix as a path, and ignores all but\n"
          + " its file name. That is, the actual prefix used is derived from all characters following the\n"
          + " final file separator (if any). This is not the case with `Files#createTempFile`, which\n"
          + " will instead throw an `IllegalArgumentException` if the prefix contains any file\n"
          + " separators.";
    }

    @Override
    public Set<String> getTags() {
      // Returns a single tag in an immutable singleton set.
      return Collections.singleton("RSPEC-S5443");
    }

    /**
     * Tries two before templates against each method invocation: first the two-argument call, then
     * the three-argument call with a literal null directory. Both map to the same after template.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      var visitor =
          new AbstractRefasterJavaVisitor() {
            // Matches File.createTempFile(prefix, suffix).
            JavaTemplate beforeWithoutDirectory;
            // Matches File.createTempFile(prefix, suffix, null). It is built only once the first
            // template has failed on some node.
            JavaTemplate beforeWithNullDirectory;

            // Shared by both branches, with identical text in each; whichever branch matches first
            // builds it.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (null == beforeWithoutDirectory) {
                beforeWithoutDirectory =
                    JavaTemplate.builder(
                            "java.io.File.createTempFile(#{prefix:any(java.lang.String)},"
                                + " #{suffix:any(java.lang.String)})")
                        .bindType("java.io.File")
                        .build();
              }

              // Reassigned by the second template test below, so after that test it refers to the
              // second template's result.
              JavaTemplate.Matcher matcher;

              // On a match the method returns here, so the second template is not tried for that
              // node.
              if ((matcher = beforeWithoutDirectory.matcher(getCursor())).find()) {
                if (null == after) {
                  // toFile converts the Path back, so the replaced expression keeps type File,
                  // matching the bound type.
                  after =
                      JavaTemplate.builder(
                              "java.nio.file.Files.createTempFile(#{prefix:any(java.lang.String)},"
                                  + " #{suffix:any(java.lang.String)}).toFile()")
                          .bindType("java.io.File")
                          .build();
                }

                // Example: File.createTempFile("app", ".log") becomes Files.createTempFile("app",
                // ".log").toFile().
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }

              // Reached only when the two-argument template did not match this node.
              if (null == beforeWithNullDirectory) {
                beforeWithNullDirectory =
                    JavaTemplate.builder(
                            "java.io.File.createTempFile(#{prefix:any(java.lang.String)},"
                                + " #{suffix:any(java.lang.String)}, null)")
                        .bindType("java.io.File")
                        .build();
              }

              // The null directory is a literal in the template, not a placeholder, so only
              // parameter(0) and parameter(1) exist. A directory expression that is null only at
              // run time is not matched by this template.
              if ((matcher = beforeWithNullDirectory.matcher(getCursor())).find()) {
                if (null == after) {
                  after =
                      JavaTemplate.builder(
                              "java.nio.file.Files.createTempFile(#{prefix:any(java.lang.String)},"
                                  + " #{suffix:any(java.lang.String)}).toFile()")
                          .bindType("java.io.File")
                          .build();
                }

                // Example: File.createTempFile("app", ".log", null) becomes
                // Files.createTempFile("app", ".log").toFile(), because the null directory is
                // dropped.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }

              // Neither template matched, so the traversal continues into the invocation's
              // children.
              return super.visitMethodInvocation(elem, ctx);
            }
          };

      // Only File and a File.createTempFile call are required. The three-argument recipe below
      // uses the same gate.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.io.File", true),
              new UsesMethod<>("java.io.File createTempFile(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /**
   * Prefer {@code Files#createTempFile(Path, String, String, FileAttribute[])} over less secure
   * alternatives.
   */
  @NullMarked
  public static class FilesCreateTempFileFileToPathToFileRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Prefer `Files#createTempFile(Path, String, String, FileAttribute[])` over less"
          + " secure alternatives";
    }

    @Override
    public String getDescription() {
      return "Note that `File#createTempFile` treats the given prefix as a path, and ignores all but\n"
          + " its file name. That is, the actual prefix used is derived from all characters following the\n"
          + " final file separator (if any). This is not the case with `Files#createTempFile`, which\n"
          + " will instead throw an `IllegalArgumentException` if the prefix contains any file\n"
          + " separators.";
    }

    /**
     * Handles the three-argument File.createTempFile with a directory expression. The directory is
     * converted with toPath and placed first, as Files.createTempFile(Path, String, String,
     * FileAttribute...) expects.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      var visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;

            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (null == before) {
                // Placeholders are captured in source order: prefix is parameter(0), suffix is
                // parameter(1) and directory is parameter(2).
                before =
                    JavaTemplate.builder(
                            "java.io.File.createTempFile(#{prefix:any(java.lang.String)},"
                                + " #{suffix:any(java.lang.String)},"
                                + " #{directory:any(java.io.File)})")
                        .bindType("java.io.File")
                        .build();
              }

              JavaTemplate.Matcher matcher;

              if ((matcher = before.matcher(getCursor())).find()) {
                if (null == after) {
                  // The after template lists directory before prefix and suffix, so its arguments
                  // must be supplied in that order. Example: File.createTempFile("app", ".log",
                  // dir) becomes Files.createTempFile(dir.toPath(), "app", ".log").toFile().
                  after =
                      JavaTemplate.builder(
                              "java.nio.file.Files.createTempFile("
                                  + "#{directory:any(java.io.File)}.toPath(),"
                                  + " #{prefix:any(java.lang.String)},"
                                  + " #{suffix:any(java.lang.String)}).toFile()")
                          .bindType("java.io.File")
                          .build();
                }

                // The directory moves to the front of the argument list.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {
                          matcher.parameter(2), matcher.parameter(0), matcher.parameter(1)
                        }),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }

              // Calls that do not match, such as the two-argument form, are traversed by default.
              return super.visitMethodInvocation(elem, ctx);
            }
          };

      // Gated exactly like the two-argument recipe; the templates themselves separate the two- and
      // three-argument calls.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.io.File", true),
              new UsesMethod<>("java.io.File createTempFile(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /**
   * Prefer this evaluation order of {@code File#mkdirs()} and {@code Files#exists(Path,
   * LinkOption...)} over more fragile alternatives.
   */
  @NullMarked
  public static class PathToFileMkdirsOrFilesExistsRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `FileRules.PathToFileMkdirsOrFilesExists`";
    }

    @Override
    public String getDescription() {
      return "Prefer this evaluation order of `File#mkdirs()` and `Files#exists(Path,"
          + " LinkOption...)` over more fragile alternatives.";
    }

    /**
     * Swaps the operands of a boolean || so that mkdirs runs before exists.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      var visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;

            JavaTemplate after;

            // The pattern is an || of two calls rather than a single call, so matching happens in
            // visitBinary.
            @Override
            public J visitBinary(J.Binary elem, ExecutionContext ctx) {
              if (null == before) {
                // The path placeholder appears twice, and the bare #{path} refers back to the
                // typed one. The template therefore matches only when both sides use the same
                // expression, captured once as parameter(0). No bindType is set because the whole
                // expression is a boolean.
                before =
                    JavaTemplate.builder(
                            "java.nio.file.Files.exists(#{path:any(java.nio.file.Path)}) ||"
                                + " #{path}.toFile().mkdirs()")
                        .build();
              }

              JavaTemplate.Matcher matcher;

              // Example: Files.exists(dir) || dir.toFile().mkdirs() matches with parameter(0) =
              // dir. File.mkdirs returns true only when it created the directory. With the new
              // order, a directory that appears between the two calls still yields true through
              // exists; with the old order, mkdirs would return false.
              if ((matcher = before.matcher(getCursor())).find()) {
                if (null == after) {
                  // The single captured expression fills both occurrences of path, giving
                  // dir.toFile().mkdirs() || Files.exists(dir) in the example.
                  after =
                      JavaTemplate.builder(
                              "#{path:any(java.nio.file.Path)}.toFile().mkdirs() ||"
                                  + " java.nio.file.Files.exists(#{path})")
                          .build();
                }

                // SIMPLIFY_BOOLEANS is passed together with SHORTEN_NAMES, asking embed to also
                // apply boolean simplification to the replaced expression.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.SIMPLIFY_BOOLEANS);
              }

              // Binary expressions that do not match, including an || already in the preferred
              // order, are traversed unchanged.
              return super.visitBinary(elem, ctx);
            }
          };

      // All three calls must appear in the file, File.mkdirs, Files.exists and Path.toFile, along
      // with the Files and Path types.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.nio.file.Files", true),
              new UsesType<>("java.nio.file.Path", true),
              new UsesMethod<>("java.io.File mkdirs(..)", true),
              new UsesMethod<>("java.nio.file.Files exists(..)", true),
              new UsesMethod<>("java.nio.file.Path toFile(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /**
   * Prefer this evaluation order of {@code File#mkdirs()} and {@code File#exists()} over more
   * fragile alternatives.
   */
  @NullMarked
  public static class FileMkdirsOrFileExistsRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `FileRules.FileMkdirsOrFileExists`";
    }

    @Override
    public String getDescription() {
      return "Prefer this evaluation order of `File#mkdirs()` and `File#exists()` over more"
          + " fragile alternatives.";
    }

    /**
     * Same swap as the Path variant, applied directly to a File: file.exists() || file.mkdirs()
     * becomes file.mkdirs() || file.exists().
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      var visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            @Override
            public J visitBinary(J.Binary elem, ExecutionContext ctx) {
              if (null == before) {
                // file is captured once and must be the same expression on both sides, so
                // f.exists() || g.mkdirs() with different receivers does not match.
                before =
                    JavaTemplate.builder("#{file:any(java.io.File)}.exists() || #{file}.mkdirs()")
                        .build();
              }

              JavaTemplate.Matcher matcher;

              if ((matcher = before.matcher(getCursor())).find()) {
                if (null == after) {
                  after =
                      JavaTemplate.builder("#{file:any(java.io.File)}.mkdirs() || #{file}.exists()")
                          .build();
                }

                // parameter(0) fills both occurrences of file, and the result is embedded with
                // boolean simplification, as in the Path variant.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.SIMPLIFY_BOOLEANS);
              }

              return super.visitBinary(elem, ctx);
            }
          };

      // Requires File plus calls to both File.exists and File.mkdirs somewhere in the file.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.io.File", true),
              new UsesMethod<>("java.io.File exists(..)", true),
              new UsesMethod<>("java.io.File mkdirs(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Prefer {@code Files#newInputStream(Path, OpenOption...)} over less idiomatic alternatives. */
  @NullMarked
  public static class FilesNewInputStreamPathOfRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `FileRules.FilesNewInputStreamPathOf`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Files#newInputStream(Path, OpenOption...)` over less idiomatic"
          + " alternatives.";
    }

    @Override
    public Set<String> getTags() {
      // Same single tag as the other three stream recipes.
      return Collections.singleton("RSPEC-S2095");
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      var visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;

            JavaTemplate after;

            // Replaces new FileInputStream(String) with Files.newInputStream(Path.of(String)),
            // which changes the expression type from FileInputStream to InputStream.
            @Override
            public J visitNewClass(J.NewClass elem, ExecutionContext ctx) {
              // The replacement has type InputStream, so the rewrite is tried only when
              // isAssignableToTargetType accepts InputStream for this position. Otherwise the node
              // is traversed without any template being built.
              if (!isAssignableToTargetType("java.io.InputStream")) {
                return super.visitNewClass(elem, ctx);
              }

              if (null == before) {
                // Matches only the one-argument String constructor. A File argument does not fit
                // the String placeholder and is left to the next recipe.
                before =
                    JavaTemplate.builder("new java.io.FileInputStream(#{first:any(java.lang.String)})")
                        .bindType("java.io.FileInputStream")
                        .build();
              }

              JavaTemplate.Matcher matcher;

              if ((matcher = before.matcher(getCursor())).find()) {
                // Removes the FileInputStream import if nothing else in the file still uses it.
                maybeRemoveImport("java.io.FileInputStream");

                if (null == after) {
                  after =
                      JavaTemplate.builder(
                              "java.nio.file.Files.newInputStream(java.nio.file.Path.of(#{first:any(java.lang.String)}))")
                          .bindType("java.io.InputStream")
                          .build();
                }

                // Example: new FileInputStream("in.txt") becomes
                // Files.newInputStream(Path.of("in.txt")).
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }

              return super.visitNewClass(elem, ctx);
            }
          };

      // Only the FileInputStream type and one of its constructor calls are required. Files and
      // Path need not be present beforehand, since the after template introduces them.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.io.FileInputStream", true),
              new UsesMethod<>("java.io.FileInputStream <init>(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Prefer {@code Files#newInputStream(Path, OpenOption...)} over less idiomatic alternatives. */
  @NullMarked
  public static class FilesNewInputStreamFileToPathRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `FileRules.FilesNewInputStreamFileToPath`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Files#newInputStream(Path, OpenOption...)` over less idiomatic"
          + " alternatives.";
    }

    @Override
    public Set<String> getTags() {
      return Collections.singleton("RSPEC-S2095");
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      var visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;

            JavaTemplate after;

            // Counterpart of the String recipe for a File argument, which is converted with
            // toPath; the same InputStream target check comes first.
            @Override
            public J visitNewClass(J.NewClass elem, ExecutionContext ctx) {
              if (!isAssignableToTargetType("java.io.InputStream")) {
                return super.visitNewClass(elem, ctx);
              }

              if (null == before) {
                // The File-typed placeholder leaves String arguments to
                // FilesNewInputStreamPathOfRecipe.
                before =
                    JavaTemplate.builder("new java.io.FileInputStream(#{file:any(java.io.File)})")
                        .bindType("java.io.FileInputStream")
                        .build();
              }

              JavaTemplate.Matcher matcher;

              if ((matcher = before.matcher(getCursor())).find()) {
                maybeRemoveImport("java.io.FileInputStream");

                if (null == after) {
                  after =
                      JavaTemplate.builder(
                              "java.nio.file.Files.newInputStream(#{file:any(java.io.File)}.toPath())")
                          .bindType("java.io.InputStream")
                          .build();
                }

                // Example: new FileInputStream(f) becomes Files.newInputStream(f.toPath()).
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }

              return super.visitNewClass(elem, ctx);
            }
          };

      // Also requires the File type, since the matched argument is a File expression.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.io.File", true),
              new UsesType<>("java.io.FileInputStream", true),
              new UsesMethod<>("java.io.FileInputStream <init>(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Prefer {@code Files#newOutputStream(Path, OpenOption...)} over less idiomatic alternatives. */
  @NullMarked
  public static class FilesNewOutputStreamPathOfRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `FileRules.FilesNewOutputStreamPathOf`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Files#newOutputStream(Path, OpenOption...)` over less idiomatic"
          + " alternatives.";
    }

    @Override
    public Set<String> getTags() {
      return Collections.singleton("RSPEC-S2095");
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      var visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;

            JavaTemplate after;

            // Output-side mirror of the input stream recipe: new FileOutputStream(String) becomes
            // Files.newOutputStream(Path.of(String)). The rewrite is tried only when
            // isAssignableToTargetType accepts OutputStream.
            @Override
            public J visitNewClass(J.NewClass elem, ExecutionContext ctx) {
              if (!isAssignableToTargetType("java.io.OutputStream")) {
                return super.visitNewClass(elem, ctx);
              }

              if (null == before) {
                // Only the one-argument String constructor matches; the form with an append flag
                // has two arguments and is left as is.
                before =
                    JavaTemplate.builder(
                            "new java.io.FileOutputStream(#{first:any(java.lang.String)})")
                        .bindType("java.io.FileOutputStream")
                        .build();
              }

              JavaTemplate.Matcher matcher;

              if ((matcher = before.matcher(getCursor())).find()) {
                maybeRemoveImport("java.io.FileOutputStream");

                if (null == after) {
                  after =
                      JavaTemplate.builder(
                              "java.nio.file.Files.newOutputStream(java.nio.file.Path.of(#{first:any(java.lang.String)}))")
                          .bindType("java.io.OutputStream")
                          .build();
                }

                // Example: new FileOutputStream("out.txt") becomes
                // Files.newOutputStream(Path.of("out.txt")).
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }

              return super.visitNewClass(elem, ctx);
            }
          };

      // Requires only FileOutputStream and one of its constructor calls.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.io.FileOutputStream", true),
              new UsesMethod<>("java.io.FileOutputStream <init>(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Prefer {@code Files#newOutputStream(Path, OpenOption...)} over less idiomatic alternatives. */
  @NullMarked
  public static class FilesNewOutputStreamFileToPathRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `FileRules.FilesNewOutputStreamFileToPath`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Files#newOutputStream(Path, OpenOption...)` over less idiomatic"
          + " alternatives.";
    }

    @Override
    public Set<String> getTags() {
      return Collections.singleton("RSPEC-S2095");
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      var visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;

            JavaTemplate after;

            // File-argument mirror: new FileOutputStream(f) becomes
            // Files.newOutputStream(f.toPath()), behind the same OutputStream target check.
            @Override
            public J visitNewClass(J.NewClass elem, ExecutionContext ctx) {
              if (!isAssignableToTargetType("java.io.OutputStream")) {
                return super.visitNewClass(elem, ctx);
              }

              if (null == before) {
                // Only the one-argument File constructor matches; new FileOutputStream(f, true) is
                // left as is.
                before =
                    JavaTemplate.builder("new java.io.FileOutputStream(#{file:any(java.io.File)})")
                        .bindType("java.io.FileOutputStream")
                        .build();
              }

              JavaTemplate.Matcher matcher;

              if ((matcher = before.matcher(getCursor())).find()) {
                maybeRemoveImport("java.io.FileOutputStream");

                if (null == after) {
                  after =
                      JavaTemplate.builder(
                              "java.nio.file.Files.newOutputStream(#{file:any(java.io.File)}.toPath())")
                          .bindType("java.io.OutputStream")
                          .build();
                }

                // parameter(0) is the File expression, which receives .toPath() in the after
                // template.
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }

              return super.visitNewClass(elem, ctx);
            }
          };

      // Requires File, FileOutputStream and a FileOutputStream constructor call.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.io.File", true),
              new UsesType<>("java.io.FileOutputStream", true),
              new UsesMethod<>("java.io.FileOutputStream <init>(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Prefer {@code Files#newBufferedReader(Path)} over more verbose or contrived alternatives. */
  @NullMarked
  public static class FilesNewBufferedReaderRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Prefer `Files#newBufferedReader(Path)` over more verbose or contrived alternatives";
    }

    @Override
    public String getDescription() {
      return "<strong>Warning:</strong> this rewrite changes behavior when no charset is specified: the\n"
          + " original code uses the default charset, while the replacement always uses UTF-8.";
    }

    @Override
    public Set<String> getTags() {
      // Two tags, in a new mutable HashSet built on each call.
      return new HashSet<>(Arrays.asList("RSPEC-S1943", "RSPEC-S2095"));
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // This visitor handles two shapes with one shared set of templates:
      // Files.newBufferedReader(path, UTF_8) and new BufferedReader(new
      // InputStreamReader(Files.newInputStream(path))). Both visit methods try the two before
      // templates in the same order and share one after template. Each field is therefore built at
      // most once, by whichever method needs it first.
      var visitor =
          new AbstractRefasterJavaVisitor() {
            // Files.newBufferedReader(path, StandardCharsets.UTF_8). Both visit methods build it
            // from equal template text.
            JavaTemplate beforeWithCharset;
            // The nested-constructor shape that wraps Files.newInputStream without a charset.
            JavaTemplate beforeInputStreamReader;

            // Files.newBufferedReader(path), the common target of both before templates.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (null == beforeWithCharset) {
                beforeWithCharset =
                    JavaTemplate.builder(
                            "java.nio.file.Files.newBufferedReader(#{path:any(java.nio.file.Path)},"
                                + " java.nio.charset.StandardCharsets.UTF_8)")
                        .bindType("java.io.BufferedReader")
                        .build();
              }

              JavaTemplate.Matcher matcher;

              // Example: Files.newBufferedReader(p, StandardCharsets.UTF_8) becomes
              // Files.newBufferedReader(p). The one-argument form also decodes UTF-8, so this
              // branch keeps behaviour.
              if ((matcher = beforeWithCharset.matcher(getCursor())).find()) {
                maybeRemoveImport("java.nio.charset.StandardCharsets");
                maybeRemoveImport("java.nio.charset.StandardCharsets.UTF_8");

                if (null == after) {
                  after =
                      JavaTemplate.builder("java.nio.file.Files.newBufferedReader(#{path:any(java.nio.file.Path)})")
                          .bindType("java.io.BufferedReader")
                          .build();
                }

                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }

              // Reached only when the charset template did not match this node.
              if (null == beforeInputStreamReader) {
                beforeInputStreamReader =
                    JavaTemplate.builder(
                            "new"
                                + " java.io.BufferedReader(new"
                                + " java.io.InputStreamReader(java.nio.file.Files.newInputStream(#{path:any(java.nio.file.Path)})))")
                        .bindType("java.io.BufferedReader")
                        .build();
              }

              // Example: new BufferedReader(new InputStreamReader(Files.newInputStream(p)))
              // becomes Files.newBufferedReader(p). Only the InputStreamReader import is queued
              // for removal; the replaced expression still has type BufferedReader.
              if ((matcher = beforeInputStreamReader.matcher(getCursor())).find()) {
                maybeRemoveImport("java.io.InputStreamReader");

                if (null == after) {
                  after =
                      JavaTemplate.builder("java.nio.file.Files.newBufferedReader(#{path:any(java.nio.file.Path)})")
                          .bindType("java.io.BufferedReader")
                          .build();
                }

                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }

              // Neither template matched, so the invocation's children are traversed.
              return super.visitMethodInvocation(elem, ctx);
            }

            @Override
            public J visitNewClass(J.NewClass elem, ExecutionContext ctx) {
              if (null == beforeWithCharset) {
                // The string pieces are split differently from visitMethodInvocation, but they
                // join to the same template text. If that method ran first, this branch is
                // skipped.
                beforeWithCharset =
                    JavaTemplate.builder(
                            "java.nio.file.Files.newBufferedReader("
                                + "#{path:any(java.nio.file.Path)}, java.nio.charset.StandardCharsets.UTF_8)")
                        .bindType("java.io.BufferedReader")
                        .build();
              }

              JavaTemplate.Matcher matcher;

              if ((matcher = beforeWithCharset.matcher(getCursor())).find()) {
                maybeRemoveImport("java.nio.charset.StandardCharsets");
                maybeRemoveImport("java.nio.charset.StandardCharsets.UTF_8");

                if (null == after) {
                  after =
                      JavaTemplate.builder("java.nio.file.Files.newBufferedReader(#{path:any(java.nio.file.Path)})")
                          .bindType("java.io.BufferedReader")
                          .build();
                }

                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }

              if (null == beforeInputStreamReader) {
                beforeInputStreamReader =
                    JavaTemplate.builder(
                            "new"
                                + " java.io.BufferedReader(new"
                                + " java.io.InputStreamReader(java.nio.file.Files.newInputStream(#{path:any(java.nio.file.Path)})))")
                        .bindType("java.io.BufferedReader")
                        .build();
              }

              // parameter(0) is the Path passed to Files.newInputStream; the InputStreamReader and
              // BufferedReader wrappers are dropped.
              if ((matcher = beforeInputStreamReader.matcher(getCursor())).find()) {
                maybeRemoveImport("java.io.InputStreamReader");

                if (null == after) {
                  after =
                      JavaTemplate.builder("java.nio.file.Files.newBufferedReader(#{path:any(java.nio.file.Path)})")
                          .bindType("java.io.BufferedReader")
                          .build();
                }

                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }

              // Constructor calls that match neither template are traversed by default.
              return super.visitNewClass(elem, ctx);
            }
          };

      // Common conditions on BufferedReader, Files and Path, plus an or. A file passes if it calls
      // Files.newBufferedReader, or if it uses InputStreamReader together with the BufferedReader
      // and InputStreamReader constructors and Files.newInputStream, one branch for each before
      // shape.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.io.BufferedReader", true),
              new UsesType<>("java.nio.file.Files", true),
              new UsesType<>("java.nio.file.Path", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  new UsesMethod<>("java.nio.file.Files newBufferedReader(..)", true),
                  Preconditions.and(
                      new UsesType<>("java.io.InputStreamReader", true),
                      new UsesMethod<>("java.io.BufferedReader <init>(..)", true),
                      new UsesMethod<>("java.io.InputStreamReader <init>(..)", true),
                      new UsesMethod<>("java.nio.file.Files newInputStream(..)", true)))),
          visitor);
    }
  }

  /** Prefer {@code Files#newBufferedReader(Path, Charset)} over more contrived alternatives. */
  @NullMarked
  public static class FilesNewBufferedReaderWithCharsetRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `FileRules.FilesNewBufferedReaderWithCharset`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Files#newBufferedReader(Path, Charset)` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      var visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;

            JavaTemplate after;

            // Rewrites the nested-constructor shape when an explicit charset is passed to
            // InputStreamReader, keeping that charset.
            @Override
            public J visitNewClass(J.NewClass elem, ExecutionContext ctx) {
              if (null == before) {
                // path is the argument of Files.newInputStream and cs is the second argument of
                // InputStreamReader. The shape without cs is handled by
                // FilesNewBufferedReaderRecipe.
                before =
                    JavaTemplate.builder(
                            "new"
                                + " java.io.BufferedReader(new"
                                + " java.io.InputStreamReader(java.nio.file.Files.newInputStream(#{path:any(java.nio.file.Path)}),"
                                + " #{cs:any(java.nio.charset.Charset)}))")
                        .bindType("java.io.BufferedReader")
                        .build();
              }

              JavaTemplate.Matcher matcher;

              if ((matcher = before.matcher(getCursor())).find()) {
                // BufferedReader and Files stay in use after the rewrite, so only
                // InputStreamReader is offered for import removal.
                maybeRemoveImport("java.io.InputStreamReader");

                if (null == after) {
                  after =
                      JavaTemplate.builder(
                              "java.nio.file.Files.newBufferedReader(#{path:any(java.nio.file.Path)}, #{cs:any(java.nio.charset.Charset)})")
                          .bindType("java.io.BufferedReader")
                          .build();
                }

                // Example: new BufferedReader(new InputStreamReader(Files.newInputStream(p), cs))
                // becomes Files.newBufferedReader(p, cs).
                return embed(
                    after.apply(
                        getCursor(),
                        elem.getCoordinates().replace(),
                        new Object[] {matcher.parameter(0), matcher.parameter(1)}),
                    getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }

              return super.visitNewClass(elem, ctx);
            }
          };

      // Every type and constructor named in the before template must be present, including
      // Charset. All ten conditions must hold.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.io.BufferedReader", true),
              new UsesType<>("java.io.InputStreamReader", true),
              new UsesType<>("java.nio.charset.Charset", true),
              new UsesType<>("java.nio.file.Files", true),
              new UsesType<>("java.nio.file.Path", true),
              new UsesMethod<>("java.io.BufferedReader <init>(..)", true),
              new UsesMethod<>("java.io.InputStreamReader <init>(..)", true),
              new UsesMethod<>("java.nio.file.Files newInputStream(..)", true),
              Preconditions.not(
                  new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }
}
