/*
 * Checks WorkflowConverter in both directions, on a small tabular workflow and on a lone user
 * input. The first test converts an engine workflow to its UI form and checks the categories, the
 * HTTP method, the link between inputs and the row-to-command link. It then converts back and
 * checks that names, flags, types, that link, the command in the row, return parameters and
 * constants survive. The second test feeds a UI input with a padded name, a blank description and
 * dependency values but no dependency, then checks what the entity keeps.
 */
package com.soltevo.wfa.ui.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.engine.workflow.EnumUserInputType;
import com.soltevo.wfa.engine.workflow.ReturnParameter;
import com.soltevo.wfa.engine.workflow.StringUserInputType;
import com.soltevo.wfa.engine.workflow.UserInput;
import com.soltevo.wfa.engine.workflow.UserInputGroup;
import com.soltevo.wfa.engine.workflow.WorkflowConstant;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.simple.WorkflowCommand;
import com.soltevo.wfa.engine.workflow.table.CustomHttpMethodType;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.ui.domain.workflow.Workflow;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class WorkflowConverterTest {

	/**
	 * A dynamic proxy answers every CategoryDao call with a one-element list holding "Storage".
	 * The categories therefore reach the UI as "[Storage]", the same text as that list's toString.
	 */
	private final CategoryDao categoryDao = (CategoryDao) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { CategoryDao.class }, (proxy, method, args) -> Collections.singletonList("Storage"));

	private final WorkflowConverter converter = new WorkflowConverter(null, categoryDao);

	/** A workflow of two inputs, one shown only for a value of the other, one command in one row. */
	private TabularWorkflow smallWorkflow() {
		TabularWorkflow workflow = new TabularWorkflow("Create volume", "Creates a volume");
		workflow.setId(7);
		UserInput mode = new UserInput("$mode", "Mode", null, "thin");
		// The second argument is what the round trip later reads back through isViewAsRadio.
		mode.setUserInputType(new EnumUserInputType("thin,thick", true));
		// name is given no type here, yet the test expects a StringUserInputType with an empty
		// regular expression on both sides.
		UserInput name = new UserInput("$name", "Name", "Volume name", null);
		name.setMandatory(true);
		// The link is an object reference, and the test checks it comes back as the very same mode
		// instance.
		name.setConditionalUserInput(mode);
		name.setConditionalUserInputValues("thick");
		workflow.getUserInputGroups().add(new UserInputGroup("Volume", true, Arrays.asList(mode, name)));
		WorkflowCommand command = new WorkflowCommand("volume1", null);
		workflow.getCommands().add(command);
		Row row = new Row();
		// The row's command details wrap the same command object that sits in the command list;
		// the test checks this identity on both sides.
		row.getCommandDetailsList().add(new CommandDetails(command));
		workflow.getRows().add(row);
		workflow.getReturnParameters().add(new ReturnParameter("size", "volume1.size", "Size in MB"));
		workflow.getWorkflowConstants().add(new WorkflowConstant("POOL", "'aggr1'", "Aggregate"));
		workflow.setVersion("1.2.0");
		return workflow;
	}

	@Test
	void roundTripKeepsInputsLinksCommandsAndRows() {
		Workflow ui = converter.fromEntity(smallWorkflow());
		assertEquals("[Storage]", ui.getCategoriesCsv());
		// NA in the engine is shown as POST in the UI
		assertEquals(CustomHttpMethodType.POST, ui.getCustomHttpMethodType());
		// Index 1 is name and index 0 is mode, following the order given to the group.
		com.soltevo.wfa.ui.domain.workflow.UserInput uiName = ui.getUserInputGroups().get(0).getUserInputs().get(1);
		assertSame(ui.getUserInputGroups().get(0).getUserInputs().get(0), uiName.getConditionalUserInput());
		// a null regular expression reaches the UI as ""
		assertEquals("", ((com.soltevo.wfa.ui.domain.workflow.StringUserInputType) uiName.getUserInputType())
				.getRegularExpression());
		assertSame(ui.getWorkflowCommands().get(0),
				ui.getRows().get(0).getCommandAliasToCommandDetails().get("volume1").getWorkflowCommand());

		TabularWorkflow back = converter.toEntity(ui);
		assertEquals("Create volume", back.getName());
		assertEquals(7, back.getId());
		assertEquals("1.2.0", back.getVersion());
		// smallWorkflow never set the method, and the POST shown in the UI turns back into NA
		// here.
		assertEquals(CustomHttpMethodType.NA, back.getCustomHttpMethodType());
		UserInput mode = back.getUserInputGroups().get(0).getUserInputs().get(0);
		UserInput name = back.getUserInputGroups().get(0).getUserInputs().get(1);
		assertEquals("$name", name.getName());
		assertTrue(name.isMandatory());
		assertSame(mode, name.getConditionalUserInput());
		assertEquals("thick", name.getConditionalUserInputValues());
		assertEquals("thin,thick", ((EnumUserInputType) mode.getUserInputType()).getEnumValues());
		assertTrue(((EnumUserInputType) mode.getUserInputType()).isViewAsRadio());
		assertEquals("", ((StringUserInputType) name.getUserInputType()).getRegularExpression());
		assertSame(back.getCommands().get(0), back.getRows().get(0).getCommandDetailsList().get(0).getWorkflowCommand());
		assertEquals("volume1.size", back.getReturnParameters().get(0).getValue());
		assertEquals("Size in MB", back.getReturnParameters().get(0).getDescription());
		assertEquals("'aggr1'", back.getWorkflowConstants().get(0).getValue());
	}

	@Test
	void blankTextsOfAnInputAreStoredAsNull() {
		// A fresh UI input leaves the conditional input null, so the values set below have nothing
		// to attach to.
		com.soltevo.wfa.ui.domain.workflow.UserInput input = new com.soltevo.wfa.ui.domain.workflow.UserInput();
		input.setName(" size ");
		input.setDescription("  ");
		input.setConditionalUserInputValues("a");
		UserInput entity = converter.toEntity(input);
		// The name keeps its spaces, while the blank description becomes null.
		assertEquals(" size ", entity.getName());
		assertNull(entity.getDescription());
		// values without a conditional input are not copied
		assertNull(entity.getConditionalUserInputValues());
	}
}
