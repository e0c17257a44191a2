/*
 * Turns rows given as column-name-to-value maps into a header list plus per-row value lists for
 * XML and JSON output.
 */
package com.soltevo.wfa.rs.workflow.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement(name = "userInputQueryResult")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@ApiModel(value = "userInputQueryResult")
public class UserInputQueryResult {
    @ApiModel(value = "row")
    private static class Row {
        @XmlElement(name = "column")
        @JsonProperty(value = "column")
        List<String> columns = new ArrayList<>();
    }

    public UserInputQueryResult() {

    }
    /**
     * Headers come from the first row's keys, and each row's values are copied in that row map's
     * own iteration order. Columns therefore line up only when every map iterates its keys in the
     * same order. For example, [{a=1,b=2},{a=3,b=4}] gives headers [a,b] and rows [1,2] and [3,4].
     * An empty list leaves both lists empty.
     */
    public UserInputQueryResult(List<Map<String,String>> data) {
        if (!data.isEmpty()) {
            Map<String, String> firstRow = data.get(0);
            for (Map.Entry<String, String> col : firstRow.entrySet())
                resultHeaders.add(col.getKey());

            for (Map<String, String> rowData : data) {
                Row row = new Row();
                for (Map.Entry<String, String> col : rowData.entrySet())
                    row.columns.add(col.getValue());

                resultData.add(row);
            }
        }
    }

    /**
     * Field initializers run before the constructor body even though these fields are declared
     * below it, and the constructor's add calls rely on that.
     */
    @XmlElement(name = "column")
    @XmlElementWrapper(name = "resultHeaders")
    @JsonProperty(value = "resultHeaders")
    List<String> resultHeaders = new ArrayList<>();

    @XmlElementWrapper(name = "resultData")
    @XmlElement(name = "row")
    @JsonProperty(value = "resultData")
    List<Row> resultData = new ArrayList<>();
}
