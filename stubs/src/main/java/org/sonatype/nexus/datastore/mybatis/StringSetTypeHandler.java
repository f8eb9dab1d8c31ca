package org.sonatype.nexus.datastore.mybatis;

import java.io.UncheckedIOException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Part of the datastore stand-in: a {@code Set<String>} column holds the set as a JSON array.
 */
public class StringSetTypeHandler
    extends BaseTypeHandler<Set<String>>
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  @Override
  public void setNonNullParameter(final PreparedStatement ps, final int i, final Set<String> parameter,
                                  final JdbcType jdbcType) throws SQLException
  {
    try {
      ps.setString(i, MAPPER.writeValueAsString(parameter));
    }
    catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public Set<String> getNullableResult(final ResultSet rs, final String columnName) throws SQLException {
    return toSet(rs.getString(columnName));
  }

  @Override
  public Set<String> getNullableResult(final ResultSet rs, final int columnIndex) throws SQLException {
    return toSet(rs.getString(columnIndex));
  }

  @Override
  public Set<String> getNullableResult(final CallableStatement cs, final int columnIndex) throws SQLException {
    return toSet(cs.getString(columnIndex));
  }

  private Set<String> toSet(final String json) {
    try {
      return json == null ? null : MAPPER.readValue(json, new TypeReference<LinkedHashSet<String>>() { });
    }
    catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }
}
