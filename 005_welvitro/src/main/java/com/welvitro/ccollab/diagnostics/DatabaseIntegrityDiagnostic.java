/*
 * Checks every row of every data class the engine knows for a sane ID and for field values that
 * satisfy each field's validator: numeric ranges, string lengths and, for foreign keys, that the
 * referenced row exists. The constructor registers one TableSelfTest per data class and gives each
 * class an ID set in knownObjectIds. All the tests share those sets through objectExists, which
 * caches IDs already found in the database so repeated references cost one load. afterAllTests
 * empties the sets so a later run on the same instance queries the database afresh.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.datamodel.DataObjectBase;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.util.Strings;
import com.welvitro.util.commons.ObjectUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public final class DatabaseIntegrityDiagnostic extends AbstractTestDiagnostic {
    @Override
    public String getTitle() {
        return "Database Integrity";
    }

    @Override
    public String getDescription() {
        return "Ensures database data is self-consistent and sensible.";
    }

    /**
     * Maps a data class name to the IDs of its rows already confirmed to exist; only positive
     * lookups are stored, so an ID that was missing is loaded again each time it is referenced.
     */
    private final Map<String, Set<Integer>> knownObjectIds = new HashMap<String, Set<Integer>>();

    public DatabaseIntegrityDiagnostic() {
        final Class<? extends DataObjectBase<?, ?>>[] dataClasses = Engine.getAllDataClasses();
        for (int dc = 0; dc < dataClasses.length; dc++) {
            this.getTests().add(new TableSelfTest(dataClasses[dc]));
            knownObjectIds.put(dataClasses[dc].getName(), new HashSet<Integer>(3000));
        }
    }

    @Override
    protected void afterAllTests() {
        // Empties the sets rather than removing them, because objectExists expects a set under
        // every class name; a run that starts with stale IDs would report since-deleted rows as
        // present.
        for (Iterator ids=knownObjectIds.values().iterator(); ids.hasNext(); ) {
            Collection<Integer> set = (Set<Integer>) ids.next();
            set.clear();
        }
    }

    /**
     * Reads every row of one data class as a column-name map and reports each broken rule as its
     * own failed entry, so one table can add many failures; a single success entry with row and
     * foreign key counts is added only when no rule broke.
     */
    private final class TableSelfTest implements IDiagnosticTest {
        private final Class<? extends DataObjectBase<?, ?>> clazz;

        public TableSelfTest(final Class<? extends DataObjectBase<?, ?>> clazz) {
            this.clazz = clazz;
        }

        @Override
        public String getTitle() {
            return "Integrity for " + getNiceDataClassName(clazz);
        }

        @Override
        public void run(final IDiagnosticRunner runner, IProgressMonitor progress) throws Throwable {
            final Engine engine = runner.getEngine();
            final DataFieldInfo[] fields = Engine.getFields(clazz);
            final Iterator<Map<String, Object>> iter = engine.getObjectDataIterator(clazz, Collections.EMPTY_MAP);

            int rowCounter = 0;
            int foreignKeyCounter = 0;
            boolean hadError = false;
            while (iter.hasNext()) {
                Map<String, Object> data = iter.next();
                rowCounter++;
                final Object idValue = data.get("id");
                // A row with no ID, a non-Integer ID or an ID below 1 is reported and skipped, so
                // none of its fields are checked; e.g. id 0 gives "ID is strange: 0".
                if (idValue == null) {
                    runner.registerDiagnosticCompletion(getTitle(), /* success= */ false, "ID column not found for row: " + Strings.getDebugString(data));
                    hadError = true;
                    continue;
                }
                if (!(idValue instanceof Integer)) {
                    runner.registerDiagnosticCompletion(getTitle(), /* success= */ false, "ID column not Integer: " + idValue.getClass().getName() + "; row: " + Strings.getDebugString(data));
                    hadError = true;
                    continue;
                }
                final int id = (Integer) idValue;
                if (id < 1) {
                    runner.registerDiagnosticCompletion(getTitle(), /* success= */ false, "ID is strange: " + id + "; row: " + Strings.getDebugString(data));
                    hadError = true;
                    continue;
                }

                for (DataFieldInfo field : fields) {
                    DataValidator validator = field.getValidator();
                    String name = field.getName();
                    Object value = data.get(name);
                    if (validator != null) {
                        // Only Number values get range and foreign key checks; a null value is not
                        // a Number, so a null numeric or foreign key column falls to the string
                        // branch and is checked only if the field's type is String.
                        if (value instanceof Number) {
                            // Every number is widened to long before comparing, so Integer and
                            // Long columns are checked the same way against validator.min and
                            // validator.max.
                            long x = (((Number) value).longValue());
                            if (x > validator.max) {
                                runner.registerDiagnosticCompletion(getTitle(), /* success= */ false, "Numeric too large: field=" + name + "; data=" + x + "; max=" + validator.max + "; row: " + Strings.getDebugString(data));
                                hadError = true;
                            }
                            if (x < validator.min) {
                                runner.registerDiagnosticCompletion(getTitle(), /* success= */ false, "Numeric too small: field=" + name + "; data=" + x + "; min=" + validator.min + "; row: " + Strings.getDebugString(data));
                                hadError = true;
                            }
                            // foreignKeyCounter counts every numeric foreign key value seen,
                            // including zero and negative ones that fail; zero means no reference
                            // and passes only when foreignKeyCanBeZero is set, and a positive
                            // value is looked up unless the key is weak.
                            if (validator.foreignKeyClass != null) {
                                foreignKeyCounter++;
                                if (x < 0) {
                                    runner.registerDiagnosticCompletion(getTitle(), /* success= */ false, "Invalid foreign key value: field=" + name + "; data=" + x + "; row: " + Strings.getDebugString(data));
                                    hadError = true;
                                }
                                else if (x == 0) {
                                    if (!validator.foreignKeyCanBeZero) {
                                        runner.registerDiagnosticCompletion(getTitle(), /* success= */ false, "Foreign key is not allowed to be null: field=" + name + "; data=" + x + "; foreign table=" + validator.foreignKeyClass + "; row: " + Strings.getDebugString(data));
                                        hadError = true;
                                    }
                                }
                                else {
                                    if (!validator.foreignKeyIsWeak) {
                                        // check to see if this object still exists...
                                        if (!objectExists(engine, validator.foreignKeyClass, x)) {
                                            runner.registerDiagnosticCompletion(getTitle(), /* success= */ false, "Foreign row does not exist: field=" + name + "; id=" + x + "; foreign table=" + validator.foreignKeyClass + "; row: " + Strings.getDebugString(data));
                                            hadError = true;
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            if (field.getType() == String.class) {
                                // A null string is measured as empty, so with validator.min of 1 a
                                // null column reports "String too short".
                                String x = (String) ObjectUtils.defaultIfNull((String) value, "");
                                if (x.length() > validator.max) {
                                    runner.registerDiagnosticCompletion(getTitle(), /* success= */ false, "String too long: field=" + name + "; data=" + x + "; max=" + validator.max + "; row: " + Strings.getDebugString(data));
                                    hadError = true;
                                }
                                if (x.length() < validator.min) {
                                    runner.registerDiagnosticCompletion(getTitle(), /* success= */ false, "String too short: field=" + name + "; data=" + x + "; min=" + validator.min + "; row: " + Strings.getDebugString(data));
                                    hadError = true;
                                }
                            }
                        }
                    }
                }
            }
            if (!hadError) {
                runner.registerDiagnosticCompletion(getTitle(), /* success= */ true, "Checked " + rowCounter + " rows; " + foreignKeyCounter + " foreign keys");
            }
        }
    }

    /**
     * Returns true only for an ID from 1 to Integer.MAX_VALUE - 1 whose row is cached or loads as
     * a non-empty map; any other ID, e.g. 3000000000, returns false without a query, which also
     * keeps the int casts below exact.
     */
    private boolean objectExists(Engine engine, String tableClass, long id) {
        if (id < Integer.MAX_VALUE && id > 0) {
            // tableClass must be one of the class names the constructor put into the map, since
            // the set is used without a null check.
            final Set<Integer> cacheSet = knownObjectIds.get(tableClass);
            // Cache the IDs of rows already known to exist.
            if (cacheSet.contains((int) id)) {
                return true;
            }
            else {
                final Map<?, ?> row = engine.getImpl().loadById(tableClass, (int) id );
                final boolean result = row != null && !row.isEmpty();
                if (result) {
                    cacheSet.add((int) id);
                }
                return result;
            }
        }
        return false;
    }

    /**
     * Strips the package and a trailing "Data" for display: "pkg.ReviewData" gives start 4 and end
     * 10 and returns "Review"; a name with no dot has lastIndexOf -1, so start is 0.
     */
    private static String getNiceDataClassName(final Class<?> clazz) {
        final String name = clazz.getName();
        final int start = Math.max(-1, name.lastIndexOf('.'))+1;
        final int end = name.endsWith("Data") ? name.length()-4 : name.length();
        return name.substring(start, end);
    }
}
