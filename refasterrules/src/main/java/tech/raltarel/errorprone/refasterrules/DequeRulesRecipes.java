/*
 * Groups nine OpenRewrite recipes, each of which rewrites one Deque call shape into an equivalent,
 * more explicit Deque method. The outer recipe exposes them only through getRecipeList. Each
 * nested recipe's getVisitor builds a visitor that, for every method invocation, lazily builds a
 * "before" JavaTemplate and matches it at the cursor. On a match it builds an "after" template,
 * fills it with the captured expressions and embeds the result in place of the invocation.
 * Preconditions limit each visitor to files that reference Deque and the matched method, and that
 * reference neither the BeforeTemplate annotation type nor the Semantics type.
 */
package tech.raltarel.errorprone.refasterrules;

import java.util.Arrays;
import java.util.List;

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
 * Acts only as a container with no visitor of its own, so its effect is the combined effect of the
 * nested recipes returned by getRecipeList.
 */
public class DequeRulesRecipes extends Recipe {
  @Override
  public String getDisplayName() {
    return "`DequeRules` Refaster recipes";
  }

  @Override
  public String getDescription() {
    return "Refaster rules related to expressions dealing with `Deque` instances.\n"
        + "[Source](https://error-prone.raltarel.tech/refasterrules/DequeRules).";
  }

  @Override
  public List<Recipe> getRecipeList() {
    // Each call creates fresh recipe instances in a fixed-size list. Each nested recipe targets a
    // distinct call shape: for example, remove() goes to DequeRemoveFirstRecipe and remove(x) goes
    // to DequeRemoveFirstOccurrenceRecipe.
    return Arrays.asList(
        new DequeAddFirstRecipe(),
        new DequeRemoveFirstRecipe(),
        new DequeOfferLastRecipe(),
        new DequePollFirstRecipe(),
        new DequeGetFirstRecipe(),
        new DequePeekFirstRecipe(),
        new DequeRemoveFirstOccurrenceRecipe(),
        new DequeIteratorRecipe(),
        new DequeDescendingIteratorRecipe());
  }

  /** Prefer {@code Deque#addFirst(Object)} over less explicit alternatives. */
  @NullMarked
  public static class DequeAddFirstRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `DequeRules.DequeAddFirst`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Deque#addFirst(Object)` over less explicit alternatives.";
    }

    /**
     * Each call returns a new anonymous visitor, so the cached templates below belong to that
     * visitor instance and are not shared across getVisitor calls.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            // Both templates start null and are built on first need: before on the first visited
            // invocation, after only once a match is found, so a file with no match never builds
            // after.
            JavaTemplate before;
            JavaTemplate after;

            // Called for every method invocation in the tree. The deque placeholder captures any
            // expression typed Deque of S and the element placeholder captures any expression of
            // type T. genericTypes declares T extends S, so the element must fit the deque's
            // element type.
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (before == null) {
                before =
                    JavaTemplate.builder("#{deque:any(java.util.Deque<S>)}.push(#{element:any(T)});")
                        .genericTypes("S", "T extends S")
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // find tests the before pattern against the tree at the current cursor, which is
              // elem itself. Example: with Deque<Number> stack and Integer x, `stack.push(x);`
              // matches with S = Number, T = Integer, parameter(0) = stack and parameter(1) = x.
              if ((matcher = before.matcher(this.getCursor())).find()) {
                // Deque specifies push(e) as equivalent to addFirst(e), so the rewrite keeps
                // behaviour, including the exception thrown when a capacity-bounded deque is full.
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{deque:any(java.util.Deque<S>)}.addFirst(#{element:any(T)});")
                          .genericTypes("S", "T extends S")
                          .build();
                }
                // Replace coordinates swap the whole invocation for `stack.addFirst(x);`, with the
                // captured trees inserted in placeholder order, and embed shortens fully qualified
                // names in the inserted code. Returning here skips the super call, so subtrees of
                // the replaced invocation are not visited in this pass.
                return this.embed(
                    after.apply(
                        this.getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Without a match, the default traversal continues into the receiver and arguments,
              // so a matching call nested inside another invocation is still found.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Other files are returned unchanged. The true flag on UsesType also counts implicit type
      // references, and the true flag on UsesMethod lets methods that override Deque.push match as
      // well.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Deque", true),
              new UsesMethod<>("java.util.Deque push(..)", true),
              Preconditions.not(
                  new UsesType<>(
                      "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Prefer {@code Deque#removeFirst()} over less explicit alternatives. */
  @NullMarked
  public static class DequeRemoveFirstRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `DequeRules.DequeRemoveFirst`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Deque#removeFirst()` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      // beforePop and beforeRemove are tried in that order and share the single after field, which
      // is built by whichever branch matches first. Both branches build the identical
      // removeFirst() template, so the result does not depend on which one built it.
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate beforePop;
            JavaTemplate beforeRemove;
            JavaTemplate after;

            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // bindType("T") gives the matched expression the element type T. Deque specifies
              // pop() and remove() as equivalent to removeFirst(): all return and remove the head
              // and throw NoSuchElementException on an empty deque.
              if (beforePop == null) {
                beforePop =
                    JavaTemplate.builder("#{deque:any(java.util.Deque<T>)}.pop()")
                        .bindType("T")
                        .genericTypes("S", "T extends S")
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Example: with Deque<String> q, `q.pop()` matches with parameter(0) = q and becomes
              // `q.removeFirst()`. There is only one captured parameter because none of these
              // calls takes an argument.
              if ((matcher = beforePop.matcher(this.getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder("#{deque:any(java.util.Deque<T>)}.removeFirst()")
                          .bindType("T")
                          .genericTypes("S", "T extends S")
                          .build();
                }
                return this.embed(
                    after.apply(
                        this.getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // Reached only when pop() did not match, so beforeRemove is built only for
              // invocations that get past the first pattern.
              if (beforeRemove == null) {
                beforeRemove =
                    JavaTemplate.builder("#{deque:any(java.util.Deque<T>)}.remove()")
                        .bindType("T")
                        .genericTypes("S", "T extends S")
                        .build();
              }
              // The pattern has no argument, so `q.remove(x)` does not match here even though it
              // passes the remove(..) precondition.
              if ((matcher = beforeRemove.matcher(this.getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder("#{deque:any(java.util.Deque<T>)}.removeFirst()")
                          .bindType("T")
                          .genericTypes("S", "T extends S")
                          .build();
                }
                return this.embed(
                    after.apply(
                        this.getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // The final Preconditions.or admits a file that uses either pop or remove on a Deque. The
      // ".." in each pattern matches any argument list, so files that use only remove(Object) also
      // pass and are rejected by the template instead.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Deque", true),
              Preconditions.not(
                  new UsesType<>(
                      "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true)),
              Preconditions.or(
                  new UsesMethod<>("java.util.Deque pop(..)", true),
                  new UsesMethod<>("java.util.Deque remove(..)", true))),
          visitor);
    }
  }

  /** Prefer {@code Deque#offerLast(Object)} over less explicit alternatives. */
  @NullMarked
  public static class DequeOfferLastRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `DequeRules.DequeOfferLast`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Deque#offerLast(Object)` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              if (before == null) {
                // Deque specifies offer(e) as equivalent to offerLast(e). Both return a boolean
                // telling whether the element was added, so any code that uses that value sees the
                // same result.
                before =
                    JavaTemplate.builder("#{deque:any(java.util.Deque<S>)}.offer(#{element:any(T)})")
                        .genericTypes("S", "T extends S")
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Example: with Deque<Object> q and String x, `if (q.offer(x))` binds S = Object and
              // T = String and becomes `if (q.offerLast(x))`.
              if ((matcher = before.matcher(this.getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{deque:any(java.util.Deque<S>)}.offerLast(#{element:any(T)})")
                          .genericTypes("S", "T extends S")
                          .build();
                }
                // Besides shortening names, embedding here also runs boolean simplification on the
                // result, because the replaced call yields a boolean.
                return this.embed(
                    after.apply(
                        this.getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // Same gate as the other recipes, but it requires an offer method on Deque to appear in the
      // file.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Deque", true),
              new UsesMethod<>("java.util.Deque offer(..)", true),
              Preconditions.not(
                  new UsesType<>(
                      "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Prefer {@code Deque#pollFirst()} over less explicit alternatives. */
  @NullMarked
  public static class DequePollFirstRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `DequeRules.DequePollFirst`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Deque#pollFirst()` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // poll() and pollFirst() both remove and return the head, or return null on an empty
              // deque, so the nullness of the result is unchanged. bindType("T") types the match
              // as the element type.
              if (before == null) {
                before =
                    JavaTemplate.builder("#{deque:any(java.util.Deque<T>)}.poll()")
                        .bindType("T")
                        .genericTypes("S", "T extends S")
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Example: `Integer h = q.poll();` with Deque<Integer> q becomes `Integer h =
              // q.pollFirst();`, with parameter(0) being q.
              if ((matcher = before.matcher(this.getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder("#{deque:any(java.util.Deque<T>)}.pollFirst()")
                          .bindType("T")
                          .genericTypes("S", "T extends S")
                          .build();
                }
                return this.embed(
                    after.apply(
                        this.getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // The file must use a poll method on Deque, or the visitor never runs.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Deque", true),
              new UsesMethod<>("java.util.Deque poll(..)", true),
              Preconditions.not(
                  new UsesType<>(
                      "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Prefer {@code Deque#getFirst()} over less explicit alternatives. */
  @NullMarked
  public static class DequeGetFirstRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `DequeRules.DequeGetFirst`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Deque#getFirst()` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // element() and getFirst() both return the head without removing it and throw
              // NoSuchElementException when the deque is empty.
              if (before == null) {
                before =
                    JavaTemplate.builder("#{deque:any(java.util.Deque<T>)}.element()")
                        .bindType("T")
                        .genericTypes("S", "T extends S")
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Example: `q.element()` with parameter(0) = q becomes `q.getFirst()`. The receiver
              // expression is reused as captured, so any side effects it has still happen exactly
              // once.
              if ((matcher = before.matcher(this.getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder("#{deque:any(java.util.Deque<T>)}.getFirst()")
                          .bindType("T")
                          .genericTypes("S", "T extends S")
                          .build();
                }
                return this.embed(
                    after.apply(
                        this.getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // The file must use an element method on Deque, or the visitor never runs.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Deque", true),
              new UsesMethod<>("java.util.Deque element(..)", true),
              Preconditions.not(
                  new UsesType<>(
                      "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Prefer {@code Deque#peekFirst()} over less explicit alternatives. */
  @NullMarked
  public static class DequePeekFirstRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `DequeRules.DequePeekFirst`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Deque#peekFirst()` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // peek() and peekFirst() both return the head without removing it, or return null
              // when the deque is empty.
              if (before == null) {
                before =
                    JavaTemplate.builder("#{deque:any(java.util.Deque<T>)}.peek()")
                        .bindType("T")
                        .genericTypes("S", "T extends S")
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Example: `String s = q.peek();` with Deque<String> q becomes `String s =
              // q.peekFirst();`.
              if ((matcher = before.matcher(this.getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder("#{deque:any(java.util.Deque<T>)}.peekFirst()")
                          .bindType("T")
                          .genericTypes("S", "T extends S")
                          .build();
                }
                return this.embed(
                    after.apply(
                        this.getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // The file must use a peek method on Deque, or the visitor never runs.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Deque", true),
              new UsesMethod<>("java.util.Deque peek(..)", true),
              Preconditions.not(
                  new UsesType<>(
                      "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Prefer {@code Deque#removeFirstOccurrence(Object)} over less explicit alternatives. */
  @NullMarked
  public static class DequeRemoveFirstOccurrenceRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `DequeRules.DequeRemoveFirstOccurrence`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Deque#removeFirstOccurrence(Object)` over less explicit alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // Only T is declared and the argument is typed Object, matching
              // Deque.remove(Object), which accepts any object, not just elements of type T. Deque
              // specifies remove(Object) as equivalent to removeFirstOccurrence(Object), and both
              // return whether an element was removed.
              if (before == null) {
                before =
                    JavaTemplate.builder(
                            "#{deque:any(java.util.Deque<T>)}.remove(#{object:any(java.lang.Object)})")
                        .genericTypes("T")
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Example: `q.remove("a")` on Deque<String> q captures parameter(0) = q and
              // parameter(1) = "a" and becomes `q.removeFirstOccurrence("a")`. The no-argument
              // `q.remove()` has nothing to bind to the object placeholder and is not matched
              // here.
              if ((matcher = before.matcher(this.getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder(
                              "#{deque:any(java.util.Deque<T>)}.removeFirstOccurrence(#{object:any(java.lang.Object)})")
                          .genericTypes("T")
                          .build();
                }
                // Boolean simplification runs again, because the replacement yields the removal
                // result as a boolean.
                return this.embed(
                    after.apply(
                        this.getCursor(),
                        elem.getCoordinates().replace(),
                        matcher.parameter(0),
                        matcher.parameter(1)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES,
                    EmbeddingOption.SIMPLIFY_BOOLEANS);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // The remove(..) pattern matches any arity, so this gate also admits files that use only
      // remove(), and the one-argument template filters them out.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Deque", true),
              new UsesMethod<>("java.util.Deque remove(..)", true),
              Preconditions.not(
                  new UsesType<>(
                      "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Prefer {@code Deque#iterator()} over more contrived alternatives. */
  @NullMarked
  public static class DequeIteratorRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `DequeRules.DequeIterator`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Deque#iterator()` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // reversed() returns a reverse-ordered view, so that view's descending iterator
              // walks the original deque from first to last, the same order iterator() gives.
              // bindType types the match as Iterator<T>.
              if (before == null) {
                before =
                    JavaTemplate.builder(
                            "#{deque:any(java.util.Deque<T>)}.reversed().descendingIterator()")
                        .bindType("java.util.Iterator<T>")
                        .genericTypes("T")
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // The cursor sits on the outer descendingIterator call, whose receiver is the
              // reversed() call. Example: `q.reversed().descendingIterator()` binds parameter(0)
              // to q, not to q.reversed(), and the two-call chain collapses to `q.iterator()`.
              if ((matcher = before.matcher(this.getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder("#{deque:any(java.util.Deque<T>)}.iterator()")
                          .bindType("java.util.Iterator<T>")
                          .genericTypes("T")
                          .build();
                }
                return this.embed(
                    after.apply(
                        this.getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              // The inner reversed() call on its own does not fit this two-call pattern, so
              // visiting it produces no change.
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // All checks must pass: the Deque and Iterator types and both the descendingIterator and
      // reversed methods, since the pattern needs both calls in one expression.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Deque", true),
              new UsesType<>("java.util.Iterator", true),
              new UsesMethod<>("java.util.Deque descendingIterator(..)", true),
              new UsesMethod<>("java.util.Deque reversed(..)", true),
              Preconditions.not(
                  new UsesType<>(
                      "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }

  /** Prefer {@code Deque#descendingIterator()} over more contrived alternatives. */
  @NullMarked
  public static class DequeDescendingIteratorRecipe extends Recipe {
    @Override
    public String getDisplayName() {
      return "Refaster template `DequeRules.DequeDescendingIterator`";
    }

    @Override
    public String getDescription() {
      return "Prefer `Deque#descendingIterator()` over more contrived alternatives.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
      AbstractRefasterJavaVisitor visitor =
          new AbstractRefasterJavaVisitor() {
            JavaTemplate before;
            JavaTemplate after;

            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
              // The reversed view's plain iterator walks the original deque from last to first,
              // the same order descendingIterator() gives.
              if (before == null) {
                before =
                    JavaTemplate.builder(
                            "#{deque:any(java.util.Deque<T>)}.reversed().iterator()")
                        .bindType("java.util.Iterator<T>")
                        .genericTypes("T")
                        .build();
              }
              JavaTemplate.Matcher matcher;
              // Example: `q.reversed().iterator()` matches when the cursor is on the outer
              // iterator() call and becomes `q.descendingIterator()`, with parameter(0) = q.
              if ((matcher = before.matcher(this.getCursor())).find()) {
                if (after == null) {
                  after =
                      JavaTemplate.builder("#{deque:any(java.util.Deque<T>)}.descendingIterator()")
                          .bindType("java.util.Iterator<T>")
                          .genericTypes("T")
                          .build();
                }
                return this.embed(
                    after.apply(
                        this.getCursor(), elem.getCoordinates().replace(), matcher.parameter(0)),
                    this.getCursor(),
                    ctx,
                    EmbeddingOption.SHORTEN_NAMES);
              }
              return super.visitMethodInvocation(elem, ctx);
            }
          };
      // The file must reference Deque and Iterator and use both iterator and reversed on Deque
      // before the visitor runs.
      return Preconditions.check(
          Preconditions.and(
              new UsesType<>("java.util.Deque", true),
              new UsesType<>("java.util.Iterator", true),
              new UsesMethod<>("java.util.Deque iterator(..)", true),
              new UsesMethod<>("java.util.Deque reversed(..)", true),
              Preconditions.not(
                  new UsesType<>(
                      "com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
              Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
          visitor);
    }
  }
}
