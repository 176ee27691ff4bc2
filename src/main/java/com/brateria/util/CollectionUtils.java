/*
 * Static helpers for membership tests, move-to-front list edits, null coalescing, building
 * collections, and callback-driven transforms over iterables. Each transform walks its input once
 * with an rx Func1 and collects into a fresh ArrayList, HashSet or HashMap. filter is built on
 * mapOpt, and any is built on findFirstWhere. Pre-sizing uses sizeOf, which only knows the size of
 * a Collection, so any other Iterable starts at capacity zero and grows as needed.
 */
package com.brateria.util;

import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.functions.Func1;

public class CollectionUtils {

  /**
   * Compares with val.equals, so a null entry in vals never matches. A null val or a null array
   * gives false without looking further.
   */
  public static boolean in(Object val, Object... vals) {
    if (val == null || vals == null) return false;
    for (Object test : vals) {
      if (val.equals(test)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds the element at the beginning of the list if it's not already there.
   * If the element already exists in the list, it bubbles it up to the head of the list.
   *
   * @return
   *   {@code true} iff the element previously existed in this list
   */
  public static <A> boolean addOrRaise(List<A> list, A element) {
    // List.remove(Object) drops only the first equal element, so a later duplicate stays in place
    // while the element is put at index 0.
    boolean alreadyExists = list.remove(element);
    list.add(0, element);
    return alreadyExists;
  }

  /**
   * Searches for element anywhere in the list if present and moves it to the front.
   * @return true iff the element was found.
   */
  public static <A> boolean raise(List<A> list, A element) {
    // Unlike addOrRaise, a missing element is not added. For example, raising c in [a, b, c] gives
    // [c, a, b].
    boolean exists = list.remove(element);
    if (exists) {
      list.add(0, element);
    }
    return exists;
  }

  /**
   * Returns the first non-null argument, or null when all are null or none are given.
   */
  public static <A> A coalesce(A... opts) {
    for (A opt : opts) {
      if (opt != null) {
        return opt;
      }
    }
    return null;
  }

  public static <A> List<A> concat(Iterable<A>... iterables) {
    int length = 0;
    for (Iterable<A> iterable : iterables) {
      length += sizeOf(iterable);
    }
    // The summed size is only a capacity hint. A 3-element list plus a 5-element plain Iterable
    // starts at capacity 3 and grows.
    List<A> concat = newArrayList(length);
    for (Iterable<A> iterable : iterables) {
      if (iterable instanceof Collection) {
        concat.addAll((Collection<A>) iterable);
      } else {
        for (A element : iterable) {
          concat.add(element);
        }
      }
    }
    return concat;
  }

  public static boolean isEmptyOrNull(Collection<?> coll) {
    return coll == null || coll.size() < 1;
  }

  public static boolean isEmptyOrNull(Map<?, ?> map) {
    return map == null || map.size() < 1;
  }

  public static <A> ArrayList<A> newArrayList() {
    return new ArrayList<>();
  }

  public static <A> ArrayList<A> newArrayList(int capacity) {
    return new ArrayList<>(capacity);
  }

  public static <A> ArrayList<A> newArrayList(Collection<? extends A> collection) {
    return new ArrayList<>(collection);
  }

  /**
   * The array's elements are copied into a new ArrayList, so the result can grow and does not
   * write through to arr.
   */
  public static <A> ArrayList<A> newArrayList(A... arr) {
    return newArrayList(Arrays.asList(arr));
  }

  public static <K,V> HashMap<K,V> newHashMap() {
    return new HashMap<>();
  }

  public static <K,V> HashMap<K,V> newHashMap(int capacity) {
    return new HashMap<>(capacity);
  }

  public static <A> HashSet<A> newHashSet() {
    return new HashSet<>();
  }

  public static <A> HashSet<A> newHashSet(int capacity) {
    return new HashSet<>(capacity);
  }

  public static <A> HashSet<A> newHashSet(Collection<? extends A> collection) {
    return new HashSet<>(collection);
  }


  public static <A> HashSet<A> newHashSet(A... arr) {
    return newHashSet(Arrays.asList(arr));
  }

  public static <A> Ordering<A> ordNullsEqual(Ordering<? super A> ord) {
    return new NullsEqualOrdering<>(ord);
  }

  /**
   * Returns 0 for any Iterable that is not a Collection, even a non-empty one, so it serves only
   * for pre-sizing.
   */
  public static int sizeOf(Iterable<?> iterable) {
    return (iterable instanceof Collection)
        ? ((Collection) iterable).size()
        : 0;
  }

  public static <A> List<A> filter(Iterable<A> iterable, final Func1<A,Boolean> predicate) {
    return mapOpt(iterable, new Func1<A, A>() {
      @Override
      public A call(A element) {
        // Only a result identical to Boolean.TRUE keeps the element. Because mapOpt drops null
        // results, null elements are always filtered out.
        return (predicate.call(element) == Boolean.TRUE) ? element : null;
      }
    });
  }

  public static <A,B> List<B> flatMap(Iterable<A> iterable, Func1<A,Collection<B>> f) {
    List<B> flat = newArrayList(sizeOf(iterable));
    for (A element : iterable) {
      Collection<B> subResults = f.call(element);
      // A null sub-collection is skipped. The capacity hint counts input elements, not output
      // ones.
      if (subResults != null) {
        flat.addAll(subResults);
      }
    }
    return flat;
  }

  public static <A,B> Set<B> flatMapToSet(Iterable<A> iterable, Func1<A,Collection<B>> f) {
    // Same walk as flatMap, but duplicates across sub-collections collapse in the HashSet, and
    // order is not kept.
    Set<B> flat = newHashSet(sizeOf(iterable));
    for (A element : iterable) {
      Collection<B> subResults = f.call(element);
      if (subResults != null) {
        flat.addAll(subResults);
      }
    }
    return flat;
  }

  public static <A,B> List<B> mapOpt(Iterable<A> iterable, Func1<A,B> f) {
    List<B> mapped = newArrayList(sizeOf(iterable));
    for (A element : iterable) {
      B result = f.call(element);
      // Null results are dropped, so the output can be shorter than the input, whereas map keeps
      // them.
      if (result != null) {
        mapped.add(result);
      }
    }
    return mapped;
  }

  public static <A,B> List<B> map(Iterable<A> iterable, Func1<A,B> f) {
    List<B> mapped = newArrayList(sizeOf(iterable));
    for (A element : iterable) {
      mapped.add(f.call(element));
    }
    return mapped;
  }

  public static <A> boolean any(Iterable<A> iterable, Func1<A, Boolean> f) {
    // Checks the found element against null, so a match on a null element reads as false.
    return findFirstWhere(iterable, f) != null;
  }

  public static <A> A findFirstWhere(Iterable<A> iterable, Func1<A, Boolean> f) {
    for (A element : iterable) {
      if (f.call(element)) {
        return element;
      }
    }
    return null;
  }

  public static <A> int indexOfFirstWhere(Iterable<A> iterable, Func1<A,Boolean> f) {
    // The index is zero-based in iteration order. A match on the third element returns 2, and no
    // match returns -1.
    int index = 0;
    for (A candidate : iterable) {
      if (f.call(candidate)) {
        return index;
      }
      index += 1;
    }
    return -1;
  }

  public static <A> A removeFirstWhere(Iterable<A> iterable, Func1<A, Boolean> f) {
    for (Iterator<A> itr = iterable.iterator(); itr.hasNext(); ) {
      A candidate = itr.next();
      if (f.call(candidate)) {
        // Removes through the iterator so the loop stays valid. The iterable must support
        // Iterator.remove, and only the first match is taken out.
        itr.remove();
        return candidate;
      }
    }
    return null;
  }

  public static <K,V> Map<K,V> toMap(Iterable<? extends V> iterable, Func1<? super V,? extends K> toKey) {
    Map<K,V> map = newHashMap();
    for (V value : iterable) {
      if (value == null) {
        continue;
      }
      // Null values and null keys are skipped. A later value with the same key replaces an earlier
      // one, so x1 and x2 both keyed k leave k mapped to x2.
      K key = toKey.call(value);
      if (key != null) {
        map.put(key, value);
      }
    }
    return map;
  }

  public static <A,B> Set<B> mapToSet(Iterable<? extends A> iterable, Func1<? super A, ? extends B> toKey) {
    Set<B> set = newHashSet();
    for (A value : iterable) {
      if (value == null) {
        continue;
      }
      // Skips null inputs and null results as toMap does, and collects the results into a set.
      B key = toKey.call(value);
      if (key != null) {
        set.add(key);
      }
    }
    return set;
  }
}
