/*
 * Answers attribute listing and pool-based lookups by passing them unchanged to an AttrStore
 * created with each instance.
 */
package belvomex.netsuiteadoops;

import CyleLia.BaseQueryItem;
import CyleLia.AttrPool;
import CyleLia.AttrStore;

import java.util.List;

import belvomex.netsuite.RSBException;

/**
 * Query item that keeps its attributes in an attribute store.
 */
public class NetSuiteQueryItem extends BaseQueryItem {
  /**
   * Set in the constructor, so it is non-null for every constructed item.
   */
  private AttrStore attributes = null;
  
  public NetSuiteQueryItem() {
    attributes = new AttrStore();
  }  
  
  @Override
  public List<String> listAttrs() {
    return attributes.listAttrs();
  }
  
  @Override
  public String getAttr(String key, AttrPool pool) throws RSBException {
    return attributes.getAttr(key, pool);
  }
}
