package com.miletra.onboard.core.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Named string attributes. The name comes from Builder.path.
 */
public class AppResource {

   private final String name;
   private final Map<String, String> attributeMap;

   private AppResource(String name, Map<String, String> attributeMap) {
      this.name = name;
      //NOTE: Instead of making a copy of the provided map here, we choose to trust that fact that it's been internally
      //created within the Builder class (i.e., we're not exposing it outside of the builder or this class). 
      this.attributeMap = attributeMap;
   }

   public String getName() {
      return name;
   }

   public String getAttribute(String key) {
      return attributeMap.get(key);
   }

   public String getAttribute(String key, String defaultValue) {
      String value = attributeMap.get(key);
      // Empty values count as missing here, unlike the one-argument getAttribute, which returns
      // them as is.
      if (value == null || value.isEmpty()) {
         value = defaultValue;
      }
      return value;
   }

   public boolean getAttributeAsBoolean(String key, boolean defaultValue) {
      String value = getAttribute(key);
      if (value == null || value.isEmpty()) {
         return defaultValue;
      }
      // Anything but a case-insensitive "true" is false, so "yes" gives false.
      return "true".equalsIgnoreCase(value);
   }

   public boolean isShared() {
      return getAttributeAsBoolean("shared", false);
   }

   public boolean hasId() {
      final String id = getAttribute("id");
      return (id != null && ! id.isEmpty());
   }

   public boolean hasVersion() {
      final String version = getAttribute("version");
      return (version != null && ! version.isEmpty());
   }

   public int getAttributeAsInteger(String key, int defaultValue) {
      int retVal = defaultValue;
      String value = getAttribute(key);
      if (value != null && !value.isEmpty()) {
         try {
            // Values that don't parse, such as "12a", fall back to defaultValue.
            retVal = Integer.parseInt(value);
         } catch (Exception ex) {
            // there are no tests on value and it may be anything but an integer or empty
         }
      }
      return retVal;
   }

   @Override
   public String toString() {
      final StringBuilder sb = new StringBuilder();
      // Example: name lib with id=x gives "[lib, id=x]". Attribute order follows the HashMap and
      // is not fixed.
      sb.append('[').append(name);
      attributeMap.entrySet().forEach(e -> {
         sb.append(", ").append(e.getKey());
         sb.append('=').append(e.getValue());
      });
      sb.append(']');
      return sb.toString();
   }

   public static class Builder {
      private String path = null;
      private Map<String, String> attributeMap = new HashMap<>();

      public Builder() {
      }

      public Builder path(String path) {
         this.path = path;
         return this;
      }

      public Builder attribute(String key, String value) {
         attributeMap.put(key, value);
         return this;
      }

      public AppResource build() {
         return new AppResource(path, attributeMap);
      }

   }

}
