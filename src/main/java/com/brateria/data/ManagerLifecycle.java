/*
 * Two-phase lifecycle for managers, with helpers that log each phase and skip null instances.
 */
package com.brateria.data;

import com.brateria.util.TaggedLog;

public interface ManagerLifecycle {

    void create();

    void destroy();

    final class Utils {

        private static final TaggedLog log = new TaggedLog("ManagerLifecycle");

        /**
         * Returns the instance so a caller can create and assign in one step, e.g. field =
         * Utils.create(new Handlers()).
         */
        public static <A extends ManagerLifecycle> A create(A instance) {
            if (instance != null) {
                log.d("%s.create", instance.getClass().getSimpleName());
                instance.create();
            }
            return instance;
        }

        /**
         * Returns null so callers can write field = Utils.destroy(field) and clear their reference
         * in the same statement.
         */
        public static <A extends ManagerLifecycle> A destroy(A instance) {
            if (instance != null) {
                log.d("%s.destroy", instance.getClass().getSimpleName());
                instance.destroy();
            }
            return null;
        }

        private Utils() {
        }
    }

}
