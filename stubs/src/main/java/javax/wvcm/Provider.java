/*
 * Stand-in for the javax.wvcm API (JSR-147, as shipped with the IBM Rational ClearCase CM API),
 * which no public registry serves. Only the members the project calls; no provider is available,
 * so ProviderFactory refuses to create one.
 */
package javax.wvcm;

/** A connection to a repository. */
public interface Provider {
}
