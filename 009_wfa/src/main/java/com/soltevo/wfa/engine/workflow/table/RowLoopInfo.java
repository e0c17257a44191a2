/*
 * Persists how one workflow row loops, as a JPA entity that is also mapped to XML by field in
 * alphabetical order. A loop is built either from an iteration-count expression or from a resource
 * selector with a member variable, and the constructor used decides which of these is set. The
 * selector and the loop variables cascade with this entity and are copied into the search index of
 * the entity that embeds it, while the count expression is indexed through FunctionNameAnalyzer.
 * Equality and hashing cover every field except the id.
 */
package com.soltevo.wfa.engine.workflow.table;

import com.soltevo.wfa.common.entity.FunctionNameAnalyzer;
import com.soltevo.wfa.engine.workflow.simple.ResourceSelector;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.search.annotations.Analyzer;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.IndexedEmbedded;

/**
 * Loop information of a single row.
 *
 */
@Entity
@Table(catalog = "wfa", name = "workflow_row_loop_info")
@XmlType()
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(value = XmlAccessOrder.ALPHABETICAL)
public class RowLoopInfo {

    @Id
    @GeneratedValue
    @XmlTransient
    private int            id;

    /**
     * Required by bean validation and written as an XML attribute rather than an element.
     */
    @XmlAttribute
    @NotNull
    private String         iteratorName;

    @XmlAttribute()
    private String         memberVariable;

    /**
     * Analyzed with FunctionNameAnalyzer when indexed; left null by the resource-selector
     * constructors.
     */
    @XmlAttribute()
    @Field(analyzer = @Analyzer(impl = FunctionNameAnalyzer.class))
    private String         numberOfIterationsExpression;

    /**
     * None of the constructors assign this; it is only set through its setter.
     */
    @XmlAttribute
    private String         groupSizeVariable;

    /**
     * With cascade and orphan removal, replacing or nulling the selector through the setter
     * removes the previous selector along with it.
     */
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "workflow_resource_selector_id")
    @XmlElement(name = "resource-selector")
    @IndexedEmbedded()
    // get copied to index
    private ResourceSelector resourceSelector;

    /**
     * The foreign key sits in the loop variable table and points back to this entity's id; loaded
     * eagerly, and it starts as an empty list rather than null.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "workflow_row_loop_info_id", referencedColumnName = "id")
    @XmlElementWrapper(name = "loop-variables")
    @XmlElement(name = "loop-variable")
    @IndexedEmbedded()
    // get copied to index
    private List<LoopVariable> loopVariables  = new ArrayList<LoopVariable>();

    /**
     * Needed by JPA and JAXB to build instances when loading; every field except loopVariables
     * stays null or 0.
     */
    public RowLoopInfo() { }

    /**
     * Count-based loop: resource selector and member variable stay null.
     */
    public RowLoopInfo(String iteratorName, String numberOfIterationsExpression) {
        this.iteratorName = iteratorName;
        this.numberOfIterationsExpression = numberOfIterationsExpression;
    }

    /**
     * Selector-based loop: the iteration expression stays null.
     */
    public RowLoopInfo(String iteratorName, ResourceSelector resourceSelector,
            String memberVariable) {
        this.iteratorName = iteratorName;
        this.resourceSelector = resourceSelector;
        this.memberVariable = memberVariable;
    }

    /**
     * Also takes the id, which otherwise comes from the database; groupSizeVariable and
     * loopVariables keep their defaults.
     */
    public RowLoopInfo(int id, String iteratorName, ResourceSelector resourceSelector,
            String numberOfIterationsExpression, String memberVariable) {
        this.id = id;
        this.iteratorName = iteratorName;
        this.resourceSelector = resourceSelector;
        this.numberOfIterationsExpression = numberOfIterationsExpression;
        this.memberVariable = memberVariable;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIteratorName() {
        return iteratorName;
    }

    public void setIteratorName(String iteratorName) {
        this.iteratorName = iteratorName;
    }

    public String getNumberOfIterationsExpression() {
        return numberOfIterationsExpression;
    }

    public void setNumberOfIterationsExpression(String numberOfIterationsExpression) {
        this.numberOfIterationsExpression = numberOfIterationsExpression;
    }

    public String getMemberVariable() {
        return memberVariable;
    }

    public void setMemberVariable(String memberVariable) {
        this.memberVariable = memberVariable;
    }

    public String getGroupSizeVariable() {
        return groupSizeVariable;
    }

    public void setGroupSizeVariable(String groupSizeVariable) {
        this.groupSizeVariable = groupSizeVariable;
    }

    public List<LoopVariable> getLoopVariables() {
        return loopVariables;
    }

    /**
     * Stores the given list reference without copying it, so later changes to that list show up
     * here.
     */
    public void setLoopVariables(List<LoopVariable> loopVariables) {
        this.loopVariables = loopVariables;
    }

    public ResourceSelector getResourceSelector() {
        return resourceSelector;
    }

    public void setResourceSelector(ResourceSelector resourceSelector) {
        this.resourceSelector = resourceSelector;
    }

    /**
     * Compares all fields except id, with null equal to null. Row keeps instances in a HashSet, so
     * changing any of these fields after insertion changes the hash, and the set's contains and
     * remove can then miss the instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RowLoopInfo that = (RowLoopInfo) o;

        if (groupSizeVariable != null
                ? !groupSizeVariable.equals(that.groupSizeVariable)
                : that.groupSizeVariable != null) {
            return false;
        }
        if (iteratorName != null ? !iteratorName.equals(that.iteratorName) : that.iteratorName != null) {
            return false;
        }
        if (loopVariables != null ? !loopVariables.equals(that.loopVariables) : that.loopVariables != null) {
            return false;
        }
        if (memberVariable != null
                ? !memberVariable.equals(that.memberVariable)
                : that.memberVariable != null) {
            return false;
        }
        if (numberOfIterationsExpression != null
                ? !numberOfIterationsExpression.equals(that.numberOfIterationsExpression)
                : that.numberOfIterationsExpression != null) {
            return false;
        }
        if (resourceSelector != null
                ? !resourceSelector.equals(that.resourceSelector)
                : that.resourceSelector != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the same six fields in a fixed order, multiplying by 31 at each step with int
        // overflow wrapping; with only iteratorName set and an empty loop variable list (hash 1),
        // the result is hash(iteratorName) * 31^5 + 1.
        int result = iteratorName != null ? iteratorName.hashCode() : 0;
        result = 31 * result + (memberVariable != null ? memberVariable.hashCode() : 0);
        result = 31 * result + (numberOfIterationsExpression != null ? numberOfIterationsExpression.hashCode() : 0);
        result = 31 * result + (groupSizeVariable != null ? groupSizeVariable.hashCode() : 0);
        result = 31 * result + (resourceSelector != null ? resourceSelector.hashCode() : 0);
        result = 31 * result + (loopVariables != null ? loopVariables.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Unlike equals, this includes the id; each string field is wrapped in single quotes.
        return "RowLoopInfo{"
            + "id="
            + id
            + ", iteratorName='"
            + iteratorName
            + '\''
            + ", memberVariable='"
            + memberVariable
            + '\''
            + ", numberOfIterationsExpression='"
            + numberOfIterationsExpression
            + '\''
            + ", groupSizeVariable='"
            + groupSizeVariable
            + '\''
            + ", resourceSelector="
            + resourceSelector
            + ", loopVariables="
            + loopVariables
            + '}';
    }

}
