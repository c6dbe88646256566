/*
 * Parses ':'-separated lists of component names and queries or edits them by target.
 * splitComponents trims the text, treats blank text or the word null as empty, and keeps only
 * non-blank parts. reorderTarget and containsTarget run each part through extractNames, which
 * collects COMPONENT_PATTERN matches. They compare the target against the single name found, or
 * against null when a part yields zero or several names. isRestrictedPackage is a separate check
 * on one name.
 */
package update;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import P.f_2;

import app.io.ResultMapper;
import kotlin.text.Regex;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import app.security.SecurityKt;

public abstract class ComponentUtil {
   /**
    * Matches a name of word characters and dots, a slash, then a class part that may start with
    * '.' and contain '$', such as a.b/.Main.
    */
   public static final Regex COMPONENT_PATTERN = new Regex("[A-Za-z][\\w.]+/[A-Za-z.][\\w.$]*");

   // removes the target from the ':'-separated list and optionally appends it at the end
   public static final String reorderTarget(String text, boolean append, String target) {
      f_2.e(target, "target");
      ArrayList components = splitComponents(text);
      ArrayList kept = new ArrayList();
      Iterator iterator = components.iterator();

      while(iterator.hasNext()) {
         Object component = iterator.next();
         if (!f_2.a(CollectionsKt.singleOrNull(extractNames((String)component)), target)) {
            kept.add(component);
         }
      }

      // Every part whose single extracted name equals the target has been dropped, so duplicates
      // vanish too, and appending moves the target to the end.
      ArrayList result = new ArrayList(kept);
      if (append) {
         result.add(target);
      }

      // Joins the parts back with ':'. An empty result list gives an empty string.
      return CollectionsKt.joinToString(result, ":", "", "", -1, "...", null);
   }

   public static final boolean containsTarget(String text, String target) {
      f_2.e(text, "text");
      f_2.e(target, "target");
      ArrayList components = splitComponents(text);
      if (!components.isEmpty()) {
         Iterator iterator = components.iterator();

         while(iterator.hasNext()) {
            if (f_2.a(CollectionsKt.singleOrNull(extractNames((String)iterator.next())), target)) {
               return true;
            }
         }
      }

      return false;
   }

   public static final LinkedHashSet extractNames(String s) {
      f_2.e(s, "s");
      Sequence matches = COMPONENT_PATTERN.findAll(s, 0);
      Sequence values = SequencesKt.map(matches, new ResultMapper(17));
      // A LinkedHashSet keeps first-seen order and drops repeats, so the same name matched twice
      // in one part still counts as a single name.
      LinkedHashSet names = new LinkedHashSet();
      SequencesKt.toCollection(values, names);
      return names;
   }

   public static final boolean isRestrictedPackage(String name) {
      f_2.e(name, "name");
      // Names starting with 'android/' return false before the exclusion list is checked.
      if (name.startsWith("android/")) {
         return false;
      } else {
         // launcher fallbacks, choosers and setup screens are rejected
         List excluded = CollectionsKt.listOf(new String[]{"fallbackhome", "resolveractivity", "choosertvactivity", "setupwizard", "provisioning"});
         if (!excluded.isEmpty()) {
            Iterator iterator = excluded.iterator();

            while(iterator.hasNext()) {
               // Uses a case-insensitive substring test, so a name containing SetupWizard in any
               // case returns false.
               if (StringsKt.contains(name, (String)iterator.next(), true)) {
                  return false;
               }
            }
         }

         // Only names that pass both checks return true.
         return true;
      }
   }

   public static final ArrayList splitComponents(String text) {
      f_2.e(text, "text");
      String trimmed = StringsKt.trim(text).toString();
      String value;
      // Input that trims to 'null' or to nothing becomes an empty string before splitting.
      if (!f_2.a(trimmed, "null") && !StringsKt.isBlank(trimmed)) {
         value = trimmed;
      } else {
         value = null;
      }

      Iterable parts = SecurityKt.split(value == null ? "" : value, new char[]{':'});
      ArrayList components = new ArrayList();
      Iterator iterator = parts.iterator();

      while(iterator.hasNext()) {
         Object part = iterator.next();
         // Blank parts are dropped, so callers only receive non-blank segments.
         if (!StringsKt.isBlank((String)part)) {
            components.add(part);
         }
      }

      return components;
   }
}
