/*
 * Reports version, API compatibility and revision strings, read once from a bundled properties
 * resource. It also lets an integration fail early when the compatibility string is not the one it
 * expects.
 */
package org.jallelor.core;

import java.io.IOException;
import java.util.Properties;

/** Release identity carried by the CGSE binary. */
public final class EngineInfo {
  /**
   * Loaded during static initialisation, so every accessor reads the same properties.
   */
  private static final Properties METADATA = readMetadata();

  private EngineInfo() {}

  /**
   * Each accessor returns "unknown" when the resource or its key is absent.
   */
  public static String version() {
    return METADATA.getProperty("version", "unknown");
  }

  public static String compatibility() {
    return METADATA.getProperty("compatibility", "unknown");
  }

  public static String revision() {
    return METADATA.getProperty("revision", "unknown");
  }

  /**
   * Compares strings exactly; a missing resource yields "unknown", which fails against any other
   * expected value.
   */
  public static void requireCompatibility(final String expected) {
    if (!expected.equals(compatibility())) {
      throw new IllegalStateException(
          "CGSE "
              + version()
              + " has API "
              + compatibility()
              + "; this integration requires "
              + expected
              + ". Update the integration or remove the incompatible CGSE mod.");
    }
  }

  private static Properties readMetadata() {
    final var properties = new Properties();
    // A missing resource leaves the properties empty; only a read error aborts class
    // initialisation.
    try (final var input = EngineInfo.class.getResourceAsStream("/META-INF/cgse/engine.properties")) {
      if (input != null) {
        properties.load(input);
      }
    } catch (final IOException error) {
      throw new ExceptionInInitializerError(error);
    }
    return properties;
  }
}
