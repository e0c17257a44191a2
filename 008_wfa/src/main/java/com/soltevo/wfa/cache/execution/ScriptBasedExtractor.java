/*
 * Runs a data source's acquisition script once in preProcess, then serves each cache table from a
 * CSV file in the temp directory. The constructor opens a script execution instance and close
 * releases it by UUID, which is why ETLRunner opens the extractor in try-with-resources.
 * preProcess turns the data source's parameter definitions into script details and their actual
 * values into an argument map, then runs the script against the instance URI. extract only looks
 * for the table's CSV file and throws CacheException when it is absent.
 */
package com.soltevo.wfa.cache.execution;

import com.soltevo.wfa.cache.model.CacheTable;
import com.soltevo.wfa.cache.model.ScriptDataProviderType;
import com.soltevo.wfa.command.execution.instance.ExecutionInstanceDao;
import com.soltevo.wfa.command.execution.instance.ScriptExecutionInstance;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.executor.Parameter;
import com.soltevo.wfa.common.executor.ParameterType;
import com.soltevo.wfa.common.executor.ScriptDetails;
import com.soltevo.wfa.common.executor.ScriptHandler;
import com.soltevo.wfa.common.executor.ScriptHandlerFactory;
import com.soltevo.wfa.common.io.ExecutionUtils;
import com.soltevo.wfa.datasource.model.DataSourceInfo;
import com.soltevo.wfa.datasource.model.DataSourceParameter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Script based Extractor implementation
 */
public class ScriptBasedExtractor implements Extractor {
    private ScriptExecutionInstance scriptExecutionInstance;
    private DataSourceInfo dataSourceInfo;

    @javax.ejb.EJB
    private ExecutionInstanceDao executionInstanceDao;
    /**
     * constructor that creates a script execution instance.
     * @param dataSourceInfo the data source.
     */
    public ScriptBasedExtractor(DataSourceInfo dataSourceInfo) {
        // Runs first so that executionInstanceDao is set before it is used on the next statement.
        SessionUtil.injectDependencies(this);
        // The timeout is converted from minutes to seconds; for example, 10 minutes gives 600.
        this.scriptExecutionInstance =
                executionInstanceDao.createScriptExecutionInstance(dataSourceInfo.getName(),
                        dataSourceInfo.getConnectionDetails().getTimeoutInMinutes()*60);

        this.dataSourceInfo = dataSourceInfo;
    }

    @Override
    public void close()
    {
        executionInstanceDao.closeExecutionInstance(scriptExecutionInstance.getUuid());
    }

    @Override
    public void preProcess() {
        // The cast and the handler lookup run outside the try, so a ClassCastException here is not
        // wrapped in CacheException.
        ScriptDataProviderType scriptDataProviderType = (ScriptDataProviderType) dataSourceInfo.getDataProviderType();
        ScriptHandler scriptHandler = new ScriptHandlerFactory().getScriptHandler(scriptDataProviderType.getScriptLanguage());
        try {
            // Parameters go into a TreeSet ordered by Parameter.ParameterComparator, so entries
            // that this comparator treats as equal are kept only once.
            ScriptDetails scriptDetails = new ScriptDetails(scriptDataProviderType.getScheme().getName(),
                                                            scriptDataProviderType.getScript(),
                                                            scriptDataProviderType.getScriptLanguage(),
                                                            new TreeSet<>(new Parameter.ParameterComparator()),
                                                            dataSourceInfo.getConnectionDetails().getTimeoutInMinutes()*60);
            // ParameterType.valueOf maps by constant name and throws IllegalArgumentException for
            // an unknown name, which is then wrapped below.
            scriptDetails.getScriptParameters().addAll(
                    dataSourceInfo.getParameters().stream().map(dataSourceParameter -> new Parameter(
                            dataSourceParameter.getDataProviderTypeParameter().getName(),
                            dataSourceParameter.getDataProviderTypeParameter().getDescription(),
                            dataSourceParameter.getDataProviderTypeParameter().isMandatory(),
                            ParameterType.valueOf(dataSourceParameter.getDataProviderTypeParameter().getType().name()),
                            dataSourceParameter.getDataProviderTypeParameter().getDefaultValue(),
                            dataSourceParameter.getDataProviderTypeParameter().getEnumValues()
                    )).collect(Collectors.toList())
            );
            Map<String, String> argumentsMap = new HashMap<>();
            // Collectors.toMap throws on a duplicate parameter name; this is wrapped into
            // CacheException below. Parameters with no actual value are left out of the map.
            argumentsMap.putAll(dataSourceInfo.getParameters().stream().filter(p -> p.getActualValue() != null).collect(
                    Collectors.toMap(p -> p.getDataProviderTypeParameter().getName(), DataSourceParameter::getActualValue)));
            // Runs with the declared parameters and the actual values, targeting the execution
            // instance opened in the constructor.
            scriptHandler.execute(scriptDetails, argumentsMap, scriptExecutionInstance.getUri());

        } catch (RuntimeException e) {
            // Only runtime exceptions are wrapped; the cause is chained and its message is
            // appended.
            throw new CacheException("Error running data acquisition script: " + e.getMessage(), e);
        }
    }

    /**
     * extract.
     * @param cacheTable the cache table.
     * @return the file.
     */
    @Override
    public File extract(CacheTable cacheTable) {
        // Example: a table whose table name is vol maps to vol.csv directly under the temp
        // directory.
        File outputFile = new File(ExecutionUtils.getTempDir() + File.separator + cacheTable.getTableName() + ".csv");
        if(outputFile.exists()) {
            return outputFile;
        } else {
            // Unlike SqlBasedExtractor, which returns null for a table without a query, a missing
            // file here stops the extraction loop with an exception.
            throw new CacheException("The file named " + outputFile.getName() + " required to populate table" + cacheTable.getName() + " was not found.");
        }
    }

}
