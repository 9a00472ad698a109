/*
 * Checks, one test per rule group, that the generated OpenRewrite recipes for AssertJ value
 * assertions rewrite a small Java source into an exact expected text. Each test gives rewriteRun a
 * spec holding a single recipe, plus a before/after pair. The framework parses the before text and
 * runs the recipe. It fails unless the result matches the after text character for character,
 * imports and blank lines included. Every test parses with the parser that defaults sets up, which
 * puts the AssertJ classpath resource in place before any source is parsed.
 */
package tech.raltarel.errorprone.refasterrules;

import static org.openrewrite.java.Assertions.java;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

final class AssertJValueRulesRecipesTest implements RewriteTest {
  /**
   * RewriteTest calls defaults to build the spec for each rewriteRun, so the parser configured
   * here is shared by every test in this class; each test only adds its recipe on top.
   */
  @Override
  public void defaults(RecipeSpec spec) {
    // Every test source imports org.assertj types, and those types resolve only through the
    // assertj-core-3 resource named here, so the resource must be present on the test classpath.
    spec.parser(
        JavaParser.fromJavaVersion()
            .classpathFromResources(new InMemoryExecutionContext(), "assertj-core-3"));
  }

  @Test
  void assertJBigDecimalRules() {
    // A zero offset and a zero percentage both allow no tolerance, so both calls become
    // scale-insensitive comparisons. The Offset and Percentage static imports are no longer used
    // and are expected to be dropped.
    rewriteRun(
        spec -> spec.recipe(new AssertJBigDecimalRulesRecipes()),
        java(
            """
            import static org.assertj.core.api.Assertions.assertThat;
            import static org.assertj.core.data.Offset.offset;
            import static org.assertj.core.data.Percentage.withPercentage;

            import java.math.BigDecimal;

            class A {
                void m(BigDecimal a, BigDecimal b) {
                    assertThat(a).isCloseTo(b, offset(BigDecimal.ZERO));
                    assertThat(a).isNotCloseTo(b, withPercentage(0));
                }
            }
            """,
            """
            import static org.assertj.core.api.Assertions.assertThat;

            import java.math.BigDecimal;

            class A {
                void m(BigDecimal a, BigDecimal b) {
                    assertThat(a).isEqualByComparingTo(b);
                    assertThat(a).isNotEqualByComparingTo(b);
                }
            }
            """));
  }

  @Test
  void assertJBigIntegerRules() {
    // Unlike the BigDecimal case, the expected replacement is plain isEqualTo/isNotEqualTo rather
    // than the comparing variants, for the same zero-offset and zero-percentage inputs.
    rewriteRun(
        spec -> spec.recipe(new AssertJBigIntegerRulesRecipes()),
        java(
            """
            import static org.assertj.core.api.Assertions.assertThat;
            import static org.assertj.core.data.Offset.offset;
            import static org.assertj.core.data.Percentage.withPercentage;

            import java.math.BigInteger;

            class A {
                void m(BigInteger a, BigInteger b) {
                    assertThat(a).isCloseTo(b, offset(BigInteger.ZERO));
                    assertThat(a).isNotCloseTo(b, withPercentage(0));
                }
            }
            """,
            """
            import static org.assertj.core.api.Assertions.assertThat;

            import java.math.BigInteger;

            class A {
                void m(BigInteger a, BigInteger b) {
                    assertThat(a).isEqualTo(b);
                    assertThat(a).isNotEqualTo(b);
                }
            }
            """));
  }

  @Test
  void assertJBooleanRules() {
    // Three shapes are checked. A negated expected value flips to isNotEqualTo with b un-negated.
    // isEqualTo(true) becomes isTrue. isNotEqualTo(true) becomes isFalse.
    rewriteRun(
        spec -> spec.recipe(new AssertJBooleanRulesRecipes()),
        java(
            """
            import static org.assertj.core.api.Assertions.assertThat;

            class A {
                void m(boolean a, boolean b) {
                    assertThat(a).isEqualTo(!b);
                    assertThat(a).isEqualTo(true);
                    assertThat(a).isNotEqualTo(true);
                }
            }
            """,
            """
            import static org.assertj.core.api.Assertions.assertThat;

            class A {
                void m(boolean a, boolean b) {
                    assertThat(a).isNotEqualTo(b);
                    assertThat(a).isTrue();
                    assertThat(a).isFalse();
                }
            }
            """));
  }

  @Test
  void assertJByteRules() {
    // Rewrites go in both directions here: isCloseTo with a zero offset shortens to isEqualTo,
    // while isZero expands to isEqualTo((byte) 0). The cast keeps the expected value a byte, and
    // the after text must carry it exactly.
    rewriteRun(
        spec -> spec.recipe(new AssertJByteRulesRecipes()),
        java(
            """
            import static org.assertj.core.api.Assertions.assertThat;
            import static org.assertj.core.data.Offset.offset;

            class A {
                void m(byte a, byte b) {
                    assertThat(a).isCloseTo(b, offset((byte) 0));
                    assertThat(a).isZero();
                }
            }
            """,
            """
            import static org.assertj.core.api.Assertions.assertThat;

            class A {
                void m(byte a, byte b) {
                    assertThat(a).isEqualTo(b);
                    assertThat(a).isEqualTo((byte) 0);
                }
            }
            """));
  }

  @Test
  void assertJComparableRules() {
    // Asserting on a compareTo result moves to asserting on a itself: isEqualTo(0) becomes
    // isEqualByComparingTo(b) and isNegative becomes isLessThan(b). The output calls
    // Assertions.assertThat qualified and adds a plain import above the untouched static one, so
    // the expected text fixes that import layout.
    rewriteRun(
        spec -> spec.recipe(new AssertJComparableRulesRecipes()),
        java(
            """
            import static org.assertj.core.api.Assertions.assertThat;

            class A {
                void m(String a, String b) {
                    assertThat(a.compareTo(b)).isEqualTo(0);
                    assertThat(a.compareTo(b)).isNegative();
                }
            }
            """,
            """
            import org.assertj.core.api.Assertions;

            import static org.assertj.core.api.Assertions.assertThat;

            class A {
                void m(String a, String b) {
                    Assertions.assertThat(a).isEqualByComparingTo(b);
                    Assertions.assertThat(a).isLessThan(b);
                }
            }
            """));
  }

  @Test
  void assertJDurationRules() {
    // Comparing toMillis to 5L becomes hasMillis(5L), asserting true on isNegative() becomes the
    // Duration assertion's own isNegative, and equality with Duration.ZERO becomes isZero. The new
    // Assertions import is expected after the java.time import, separated by a blank line.
    rewriteRun(
        spec -> spec.recipe(new AssertJDurationRulesRecipes()),
        java(
            """
            import static org.assertj.core.api.Assertions.assertThat;

            import java.time.Duration;

            class A {
                void m(Duration d) {
                    assertThat(d.toMillis()).isEqualTo(5L);
                    assertThat(d.isNegative()).isTrue();
                    assertThat(d).isEqualTo(Duration.ZERO);
                }
            }
            """,
            """
            import static org.assertj.core.api.Assertions.assertThat;

            import java.time.Duration;

            import org.assertj.core.api.Assertions;

            class A {
                void m(Duration d) {
                    Assertions.assertThat(d).hasMillis(5L);
                    Assertions.assertThat(d).isNegative();
                    Assertions.assertThat(d).isZero();
                }
            }
            """));
  }

  @Test
  void assertJInstantRules() {
    // The chained range check names b before a, yet isBetween takes a then b, so the expected text
    // pins the argument order the rule must produce.
    rewriteRun(
        spec -> spec.recipe(new AssertJInstantRulesRecipes()),
        java(
            """
            import static org.assertj.core.api.Assertions.assertThat;

            import java.time.Instant;

            class A {
                void m(Instant t, Instant a, Instant b) {
                    assertThat(t.isAfter(a)).isTrue();
                    assertThat(t).isBeforeOrEqualTo(b).isAfterOrEqualTo(a);
                }
            }
            """,
            """
            import static org.assertj.core.api.Assertions.assertThat;

            import java.time.Instant;

            import org.assertj.core.api.Assertions;

            class A {
                void m(Instant t, Instant a, Instant b) {
                    Assertions.assertThat(t).isAfter(a);
                    Assertions.assertThat(t).isBetween(a, b);
                }
            }
            """));
  }

  @Test
  void assertJLongRules() {
    // isNotZero expands to isNotEqualTo(0) with an int literal rather than 0L, and the expected
    // text holds that literal exactly as written.
    rewriteRun(
        spec -> spec.recipe(new AssertJLongRulesRecipes()),
        java(
            """
            import static org.assertj.core.api.Assertions.assertThat;
            import static org.assertj.core.data.Offset.offset;

            class A {
                void m(long a, long b) {
                    assertThat(a).isCloseTo(b, offset(0L));
                    assertThat(a).isNotZero();
                }
            }
            """,
            """
            import static org.assertj.core.api.Assertions.assertThat;

            class A {
                void m(long a, long b) {
                    assertThat(a).isEqualTo(b);
                    assertThat(a).isNotEqualTo(0);
                }
            }
            """));
  }

  @Test
  void assertJShortRules() {
    // withPercentage(0) on isNotCloseTo collapses to isNotEqualTo, and isOne expands with a
    // (short) cast, mirroring the byte case.
    rewriteRun(
        spec -> spec.recipe(new AssertJShortRulesRecipes()),
        java(
            """
            import static org.assertj.core.api.Assertions.assertThat;
            import static org.assertj.core.data.Percentage.withPercentage;

            class A {
                void m(short a, short b) {
                    assertThat(a).isNotCloseTo(b, withPercentage(0));
                    assertThat(a).isOne();
                }
            }
            """,
            """
            import static org.assertj.core.api.Assertions.assertThat;

            class A {
                void m(short a, short b) {
                    assertThat(a).isNotEqualTo(b);
                    assertThat(a).isEqualTo((short) 1);
                }
            }
            """));
  }
}
