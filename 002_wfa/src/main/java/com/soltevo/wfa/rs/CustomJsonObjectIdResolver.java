/*
 * Jackson object-id resolver that binds, resolves and checks compatibility exactly as
 * SimpleObjectIdResolver does.
 */
package com.soltevo.wfa.rs;

import com.fasterxml.jackson.annotation.ObjectIdGenerator;
import com.fasterxml.jackson.annotation.ObjectIdResolver;
import com.fasterxml.jackson.annotation.SimpleObjectIdResolver;

/**
 * This class will support Circular references for JSON marshalling/Unmarshalling. 
 */
public class CustomJsonObjectIdResolver extends SimpleObjectIdResolver
{

  @Override
  public void bindItem(ObjectIdGenerator.IdKey id, Object ob)
  {
    super.bindItem(id,ob);
  }

  @Override
  public Object resolveId(ObjectIdGenerator.IdKey id)
  {
    return super.resolveId(id);
  }

  @Override
  public boolean canUseFor(ObjectIdResolver resolverType)
  {
    return super.canUseFor(resolverType);
  }

  /**
   * Returns a new, empty resolver of this class, so ids bound while reading one document stay
   * within that instance.
   */
  public ObjectIdResolver newForDeserialization(Object context) {
      return new CustomJsonObjectIdResolver();
  }
}
