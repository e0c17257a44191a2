/*
 * Local, remotely exposed facade that adds getAllCategoriesNames and getCategoriesWithAllCategory
 * to the generic Category entity operations.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.engine.category.Category;

import java.util.List;

import javax.ejb.Local;

import org.granite.messaging.service.annotations.RemoteDestination;

@Local
@RemoteDestination
public interface CategoryFacade extends ServerBaseEntityFacade<Category> {
	List<String> getAllCategoriesNames();
	List<Category> getCategoriesWithAllCategory();
}
