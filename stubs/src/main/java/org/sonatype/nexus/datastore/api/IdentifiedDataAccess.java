package org.sonatype.nexus.datastore.api;

import java.util.Collection;
import java.util.Optional;

/**
 * Stand-in for the host's data access type of entities with a string id; its statements come from
 * the mapper XML beside each DAO.
 */
public interface IdentifiedDataAccess<E>
{
  Collection<E> browse();

  void create(E entity);

  Optional<E> read(String id);

  boolean update(E entity);

  boolean delete(String id);
}
