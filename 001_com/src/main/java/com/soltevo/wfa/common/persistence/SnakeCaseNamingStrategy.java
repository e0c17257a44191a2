package com.soltevo.wfa.common.persistence;

import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.naming.PhysicalNamingStrategyStandardImpl;
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment;

/**
 * The physical names the native SQL uses: camelCase tables, columns and sequences become snake_case
 * (JobExecution.nextPlannedExecution -> job_execution.next_planned_execution; the implicit join column
 * jobConfiguration_id -> job_configuration_id). Set on every persistence unit.
 */
public class SnakeCaseNamingStrategy extends PhysicalNamingStrategyStandardImpl {

  @Override
  public Identifier toPhysicalTableName(Identifier name, JdbcEnvironment context) {
    return snakeCase(name);
  }

  @Override
  public Identifier toPhysicalColumnName(Identifier name, JdbcEnvironment context) {
    return snakeCase(name);
  }

  @Override
  public Identifier toPhysicalSequenceName(Identifier name, JdbcEnvironment context) {
    return snakeCase(name);
  }

  private static Identifier snakeCase(Identifier name) {
    if (name == null) {
      return null;
    }
    String snake = name.getText().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    return Identifier.toIdentifier(snake, name.isQuoted());
  }
}
