package org.sonatype.nexus.datastore.mybatis;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.crypto.secrets.SecretsService;

/**
 * Part of the datastore stand-in: a {@link Secret} column holds the secret's id.
 */
public class SecretTypeHandler
    extends BaseTypeHandler<Secret>
{
  private final SecretsService secretsService;

  public SecretTypeHandler(final SecretsService secretsService) {
    this.secretsService = secretsService;
  }

  @Override
  public void setNonNullParameter(final PreparedStatement ps, final int i, final Secret parameter,
                                  final JdbcType jdbcType) throws SQLException
  {
    ps.setString(i, parameter.getId());
  }

  @Override
  public Secret getNullableResult(final ResultSet rs, final String columnName) throws SQLException {
    return toSecret(rs.getString(columnName));
  }

  @Override
  public Secret getNullableResult(final ResultSet rs, final int columnIndex) throws SQLException {
    return toSecret(rs.getString(columnIndex));
  }

  @Override
  public Secret getNullableResult(final CallableStatement cs, final int columnIndex) throws SQLException {
    return toSecret(cs.getString(columnIndex));
  }

  private Secret toSecret(final String id) {
    return id == null ? null : secretsService.from(id);
  }
}
