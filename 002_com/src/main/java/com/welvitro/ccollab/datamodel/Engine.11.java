package com.welvitro.ccollab.datamodel;
import com.welvitro.ccollab.binary.DocumentProvider;
import com.welvitro.ccollab.binary.SpreadsheetProvider;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.collections.Pair;
import com.welvitro.database.query.IQueryExpression;
import com.welvitro.database.query.Query;
import com.welvitro.database.query.QueryComparison;
import com.welvitro.database.query.QueryIn;
import com.welvitro.database.query.QueryLike;
import com.welvitro.database.query.QueryList;
import com.welvitro.database.query.QueryNot;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.linecount.ITextLinesCounter;
import com.welvitro.linecount.LineCountUtils;
import com.welvitro.util.commons.ArrayUtils;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final public class Engine
{
    private final IEngineImplementationDataStore engineData;

    private final ITextLinesCounter textLinesCounter;

    private final IFileMetricsProvider fileMetricsProvider;

    private ParseLinesCache parseLinesCache;

    private INotifier notifier;

    private DocumentProvider documentProvider;

    private SpreadsheetProvider spreadsheetProvider;

    /**
     * Keeps a second index of cached values grouped by the object they describe, so that one
     * target's values can be purged or saved together. Every override keeps this index in step
     * with the base cache.
     */
    private final class MetaDataValueCache<D extends MetaDataValueDataBase<D, T>, T>
            extends DataObjectCache<MetaDataValue<D, T>, D>
    {
        public MetaDataValueCache(Class<D> dataClass, Class<MetaDataValue<D, T>> engineClass)
        {
            super(dataClass, engineClass, true);
        }

        @Override
        public void purge(boolean includeStatic)
        {
            super.purge(includeStatic);
            // The index is cleared as well, so that it never holds values the base cache has
            // dropped.
            cacheByTarget.clear();
        }

        @Override
        public void purge(Integer id)
        {
            super.purge(id);
            Iterator<Set<MetaDataValue<D,T>>> cacheItr = cacheByTarget.values().iterator();

            while (cacheItr.hasNext())
            {

                Set<MetaDataValue<D, T>> targetCache = cacheItr.next();
                Iterator<MetaDataValue<D,T>> mdvItr = targetCache.iterator();
                while (mdvItr.hasNext())
                {
                    // Stops at the first match, so an id is expected to sit under only one target.
                    // A set that would be left empty is dropped from the index together with its
                    // key.
                    if (mdvItr.next().getId().equals(id))
                    {
                        if (targetCache.size() > 1)
                            mdvItr.remove();
                        else
                            cacheItr.remove();
                        return;
                    }
                }
            }
        }

        public void purgeTarget(EngineObjectBase target)
        {
            // A null target is looked up under a key whose id and type are both null. Otherwise
            // the runtime class is used, so it must equal the description's target type for the
            // entry to be found.
            purgeTarget((target == null) ? null : target.getId(),
                    (target == null) ? null : target.getClass());
        }

        public void purgeTarget(Integer targetId,
                                Class<? extends EngineObjectBase> targetType)
        {
            MetaDataValueTarget target = new MetaDataValueTarget(targetId, targetType);

            if (cacheByTarget.containsKey(target))
            {
                for (MetaDataValue<D, T> mdv : cacheByTarget.get(target))
                {
                    // Calls the base purge directly rather than this class's override, so each
                    // value is not searched for again in the index. The whole entry is then
                    // removed once.
                    super.purge(mdv.getId());
                }
                cacheByTarget.remove(target);
            }
        }

        public void saveTarget(EngineObjectBase target)
        {
            saveTarget((target == null) ? null : target.getId(),
                    (target == null) ? null : target.getClass());
        }

        public void saveTarget(Integer targetId,
                               Class<? extends EngineObjectBase> targetType)
        {
            MetaDataValueTarget target = new MetaDataValueTarget(targetId, targetType);

            // Saves only the values currently cached for the target. If none are cached, nothing
            // is written.
            if (cacheByTarget.containsKey(target))
            {
                for (MetaDataValue<D, T> mdv : cacheByTarget.get(target))
                {
                    super.save(mdv);
                }
            }
        }

        @Override
        protected void store(MetaDataValue<D, T> mdv)
        {
            super.store(mdv);

            MetaDataDescription mdd = (MetaDataDescription)Engine.this.loadById(MetaDataDescriptionData.class,
                    mdv.getMetaDataDescriptionId());

            // The key pairs the value's target id with its description's target type. When the
            // description cannot be loaded the type is null, so such values share a bucket with
            // any others of the same target id and no type.
            MetaDataValueTarget target = new MetaDataValueTarget(mdv.getTargetId(),
                    (mdd == null) ? null : mdd.getTargetType());

            if (!cacheByTarget.containsKey(target))
            {
                cacheByTarget.put(target, new HashSet<MetaDataValue<D, T>>());
            }
            cacheByTarget.get(target).add(mdv);
        }

        @Override
        protected void store(Collection<MetaDataValue<D, T>> mdvs)
        {
            for (MetaDataValue mdv : mdvs)
            {
                super.store(mdv);
            }
            Set<Integer> descriptionIds = new HashSet<Integer>(mdvs.size());
            for (MetaDataValue mdv : mdvs)
            {
                descriptionIds.add(mdv.getMetaDataDescriptionId());
            }

            // Loads every description the batch needs in one call instead of one lookup per value.
            // Values with the same description share the loaded object.
            Map<Integer, ? extends IEngineObject<MetaDataDescriptionData>> mdds =
                    Engine.this.loadByIds(MetaDataDescriptionData.class, descriptionIds);

            for (MetaDataValue mdv : mdvs)
            {
                MetaDataDescription mdd = (MetaDataDescription)mdds.get(mdv.getMetaDataDescriptionId());
                MetaDataValueTarget target = new MetaDataValueTarget(mdv.getTargetId(),
                        (mdd == null) ? null : mdd.getTargetType());

                if (!cacheByTarget.containsKey(target))
                {
                    cacheByTarget.put(target, new HashSet<MetaDataValue<D, T>>());
                }
                cacheByTarget.get(target).add(mdv);
            }
        }

        final private Map<MetaDataValueTarget, Set<MetaDataValue<D, T>>> cacheByTarget =
                new HashMap<MetaDataValueTarget, Set<MetaDataValue<D, T>>>();
    }

    /**
     * Used as the key of the per-target index, so lookups depend on the equality and hash code of
     * the id and type pair.
     */
    private static final class MetaDataValueTarget
            extends Pair<Integer, Class<? extends EngineObjectBase>>
    {
        public MetaDataValueTarget(Integer targetId, Class<? extends EngineObjectBase> targetType)
        {
            super(targetId, targetType);
        }
    }

    private enum CriteriaType
    {
        GREATER_THAN("-greaterthan")
        {
            @Override
            void addWhereClauses(Query query, IQueryExpression column, DataFieldInfo fieldInfo,
                                 Object value)
            {
                query.appendWhereClause(new QueryComparison(
                        column, Query.getConstant(value, fieldInfo),
                        QueryComparison.Operator.GREATER_THAN, fieldInfo.getType() == String.class));
            }
        },
        LESS_THAN("-lessthan")
                {
                    @Override
                    void addWhereClauses(Query query, IQueryExpression column, DataFieldInfo fieldInfo, Object value)
                    {
                        query.appendWhereClause(new QueryComparison(column, Query.getConstant(value, fieldInfo),
                                QueryComparison.Operator.LESS_THAN, fieldInfo.getType() == String.class));
                    }
                },
        IN("-in")
        {
            @Override
            void addWhereClauses(Query query, IQueryExpression column, DataFieldInfo fieldInfo,
                                 Object value)
            {
                query.appendWhereClause(new QueryIn(column, QueryList.fromValues(fieldInfo, value)));
            }
        },
        NOTIN("-notin")
        {
            @Override
            void addWhereClauses(Query query, IQueryExpression column, DataFieldInfo fieldInfo,
                                 Object value)
            {
                // Matches rows whose value is not in the list, as the negation of the IN clause.
                query.appendWhereClause(new QueryNot(
                        new QueryIn(column, QueryList.fromValues(fieldInfo, value))));
            }
        },
        LIKE("-like")
        {
            @Override
            void addWhereClauses(Query query, IQueryExpression column, DataFieldInfo fieldInfo,
                                 Object value)
            {
                query.appendWhereClause(new QueryLike(column,
                        Query.getConstant(value, fieldInfo)));
            }
        },
        /**
         * The empty suffix makes this the plain form with no suffix. It is left out of
         * NON_TRIVIAL_TYPES.
         */
        EQUALS("")
        {
            @Override
            void addWhereClauses(Query query, IQueryExpression column, DataFieldInfo fieldInfo,
                                 Object value)
            {
                query.appendWhereClause(new QueryComparison(
                        column, Query.getConstant(value, fieldInfo),
                        QueryComparison.Operator.EQUAL, fieldInfo.getType() == String.class));
            }
        };

        final String suffix;

        abstract void addWhereClauses(Query query, IQueryExpression column,
                                      DataFieldInfo fieldInfo, Object value);

        /**
         * Every type except EQUALS. It is built after the constants exist, so values() is complete
         * here.
         */
        static final CriteriaType[] NON_TRIVIAL_TYPES = CriteriaType.getNonTrivialTypes();

        private CriteriaType(String suffix)
        {
            this.suffix = suffix;
        }

        private static CriteriaType[] getNonTrivialTypes()
        {
            CriteriaType[] types = CriteriaType.values();

            types = (CriteriaType[])ArrayUtils.removeElement(types, CriteriaType.EQUALS);

            return types;
        }
    }

    public static class Builder
    {
        private IEngineImplementation dataEngine;

        private ILargeObjectStore largeContentStore;

        /**
         * The notifier and both providers stay null unless their setters are called.
         */
        private INotifier notifier = null;

        private DocumentProvider documentProvider = null;

        private SpreadsheetProvider spreadsheetProvider = null;

        private ITextLinesCounter textLinesCounter;

        /**
         * The default is the shared FileMetricsCache instance, so engines built without a provider
         * share its state.
         */
        private IFileMetricsProvider fileMetricsProvider = FileMetricsCache.INSTANCE;

        private ParseLinesCache parseLinesCache;

        /**
         * Constructs a new Builder for a Engine.
         * @param dataEngine           the data engine for storing short blobs and
         *                             stored procedures.
         * @param largeContentStore the large object store for long blobs.
         */
        public Builder(IEngineImplementation dataEngine, ILargeObjectStore largeContentStore)
        {
            this(dataEngine, largeContentStore, LineCountUtils.DEFAULT_COUNTER, new ParseLinesCache(30000));
        }

        /**
         * Constructs a new Builder for a Engine.
         * @param dataEngine           the data engine for storing short blobs and
         *                             stored procedures.
         * @param largeContentStore    the large object store for long blobs.
         */
        public Builder(IEngineImplementation dataEngine, ILargeObjectStore largeContentStore, ITextLinesCounter textLinesCounter, ParseLinesCache plc)
        {
            this.dataEngine = dataEngine;
            this.largeContentStore = largeContentStore;
            this.textLinesCounter = textLinesCounter;
            this.parseLinesCache = plc;
        }

        /**
         * Sets the notifier for the engine.
         * @param notifier The engine's notifier.
         * @return This Builder for chaining.
         */
        public Builder setNotifier(INotifier notifier)
        {
            this.notifier = notifier;

            return this;
        }

        /**
         * Sets the document provider for the engine.
         * @param documentProvider The document provider.
         * @return This Builder for chaining.
         */
        public Builder setDocumentProvider(DocumentProvider documentProvider)
        {
            this.documentProvider = documentProvider;

            return this;
        }

        /**
         * Sets the spreadsheet provider for the engine.
         * @param spreadsheetProvider The spreadsheet provider
         * @return This Builder for chaining.
         */
        public Builder setSpreadsheetProvider(SpreadsheetProvider spreadsheetProvider)
        {
            this.spreadsheetProvider = spreadsheetProvider;
            return this;
        }

        public Builder setFileMetricsProvider(IFileMetricsProvider fileMetricsProvider)
        {
            this.fileMetricsProvider = fileMetricsProvider;
            return this;
        }

        public Builder setParseLinesCache(ParseLinesCache parseLinesCache)
        {
            this.parseLinesCache = parseLinesCache;
            return this;
        }

        public Engine getEngine()
        {
            // Each call builds a new Engine from the current settings, so one Builder can produce
            // several engines.
            return new Engine(dataEngine, largeContentStore, textLinesCounter, notifier, documentProvider, spreadsheetProvider,
                    fileMetricsProvider, parseLinesCache);
        }
    }

    public Integer getLicenseCountReachedForDaysInterval(int days)
    {
        // Zero or negative intervals return 0 without querying the stored procedures.
        if(days <= 0)
        {
            return 0;
        }

        Date endDate = new Date();
        Calendar cal = Calendar.getInstance();
        // The window runs back by calendar days in the default time zone. For example, days = 30
        // covers from 30 calendar days before now up to now, which can differ from 30 × 24 hours
        // across a daylight-saving change.
        cal.add(Calendar.DATE, -1 * days);
        Date startDate = cal.getTime();
        return engineData.getStoredProcedures().getLicenseCountReachedForPeriod(startDate, endDate).intValue();
    }
}
