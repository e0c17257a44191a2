/*
 * A Hibernate user type that maps java.util.Date to a BIGINT of epoch milliseconds. Every copy
 * path goes through deepCopy, which builds a new Date from getTime, so no two holders share one
 * mutable Date.
 */
package com.soltevo.wfa.common.persistence;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Objects;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Stores a {@link Date} as milliseconds since the epoch in a BIGINT column.
 */
public class DateAsBigInt implements UserType {

  public int[] sqlTypes() {
    return new int[]{Types.BIGINT};
  }

  public Class returnedClass() {
    return Date.class;
  }

  public boolean equals(Object x, Object y) {
    return Objects.equals(x, y);
  }

  public int hashCode(Object x) {
    return x.hashCode();
  }

  public Object nullSafeGet(ResultSet resultSet, String[] names, SharedSessionContractImplementor session, Object owner) throws HibernateException, SQLException {
    // getLong returns 0 for SQL NULL, so wasNull tells NULL apart from the epoch. For example, 0
    // with wasNull true gives null, and 0 otherwise gives Date(0).
    long value = resultSet.getLong(names[0]);
    if (resultSet.wasNull()) return null;
    return new Date(value);
  }

  public void nullSafeSet(PreparedStatement preparedStatement, Object value, int index, SharedSessionContractImplementor session) throws HibernateException, SQLException {
    if (value != null) {
      preparedStatement.setLong(index, ((Date) value).getTime());
    }
    else {
      // Binds NULL typed as BIGINT, the single type that sqlTypes declares.
      preparedStatement.setNull(index, sqlTypes()[0]);
    }
  }

  public Object deepCopy(Object o) {
    if (o == null) return null;
    return new Date(((Date) o).getTime());
  }

  public boolean isMutable() {
    return true;
  }

  public Serializable disassemble(Object value) {
    // Date is Serializable, so the second-level cache holds a plain copy, whereas VersionType
    // stores a string.
    return (Serializable) deepCopy(value);
  }

  public Object assemble(Serializable cached, Object owner) {
    return deepCopy(cached);
  }

  public Object replace(Object original, Object target, Object owner) {
    // Returns a copy of original and ignores target.
    return deepCopy(original);
  }
}
