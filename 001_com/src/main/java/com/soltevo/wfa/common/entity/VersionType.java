/*
 * A Hibernate user type that maps Version to VARCHAR. nullSafeGet builds a Version from the column
 * string, and nullSafeSet writes getVersionString or SQL NULL. deepCopy, assemble and replace each
 * create a fresh Version from the string, so snapshots and cached values never share an instance
 * with the entity.
 */
package com.soltevo.wfa.common.entity;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Stores a {@link Version} as its version string ("1.0.0") in a VARCHAR column.
 */
public class VersionType implements UserType {

  public int[] sqlTypes() {
    return new int[]{Types.VARCHAR};
  }

  public Class returnedClass() {
    return Version.class;
  }

  public boolean equals(Object x, Object y) {
    return Objects.equals(x, y);
  }

  public int hashCode(Object x) {
    // x must not be null here, while equals accepts null through Objects.equals.
    return x.hashCode();
  }

  public Object nullSafeGet(ResultSet resultSet, String[] names, SharedSessionContractImplementor session, Object owner) throws HibernateException, SQLException {
    String value = resultSet.getString(names[0]);
    // wasNull is checked after getString, because JDBC reports NULL only for the last value read.
    if (resultSet.wasNull()) return null;
    return new Version(value);
  }

  public void nullSafeSet(PreparedStatement preparedStatement, Object value, int index, SharedSessionContractImplementor session) throws HibernateException, SQLException {
    if (value != null) {
      preparedStatement.setString(index, ((Version) value).getVersionString());
    }
    else {
      // Binds NULL typed as VARCHAR, the single type that sqlTypes declares.
      preparedStatement.setNull(index, sqlTypes()[0]);
    }
  }

  public Object deepCopy(Object o) {
    if (o == null) return null;
    return new Version(((Version) o).getVersionString());
  }

  public boolean isMutable() {
    // Reported as mutable, so Hibernate compares the entity's value against its deepCopy snapshot
    // to detect changes.
    return true;
  }

  /**
   * Version is not Serializable, so the cache holds its version string.
   */
  public Serializable disassemble(Object value) {
    return value == null ? null : ((Version) value).getVersionString();
  }

  public Object assemble(Serializable cached, Object owner) {
    return cached == null ? null : new Version((String) cached);
  }

  public Object replace(Object original, Object target, Object owner) {
    // Merging copies the detached value and leaves target untouched.
    return deepCopy(original);
  }
}
