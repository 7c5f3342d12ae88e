/*
 * Checks that a compound controller passes its subject and action executer down to each declared
 * sub-controller and forwards refreshFields and updateModel to them. Every Sub writes to one
 * shared log, so the log records the order of calls across all controllers and the compound's own
 * refresh. The final assertion pins that order: refreshes go in declaration order before the
 * compound's own, and updates stop at the first claim.
 */
package dorrinia.dialogs.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dorrinia.actions.ActionExecuter;
import dorrinia.dialogs.CompositeField;
import dorrinia.dialogs.IField;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CompoundFieldGroupControllerTest {

	/** Logs refreshes and updateModel calls under its name, and claims fields when told to. */
	static class Sub<T> extends FieldGroupController<T> {
		final String name;
		final boolean claims;
		final List<String> log;
		Sub(String name, boolean claims, List<String> log) {
			this.name = name;
			this.claims = claims;
			this.log = log;
		}
		@Override
		public CompositeField createFields() {
			return null;
		}
		@Override
		public void refreshFields() {
			log.add("refresh " + name);
		}
		@Override
		public boolean updateModel(IField field) {
			log.add("update " + name);
			// The compound reads this result to decide whether a sub-controller has taken the
			// field.
			return claims;
		}
	}

	@Test
	public void forwardsToSubControllers() {
		List<String> log = new ArrayList<>();
		CompoundFieldGroupController<String> c = new CompoundFieldGroupController<String>() {
			@Override
			public CompositeField createFields() {
				return null;
			}
			@Override
			public void refreshFields() {
				// Calling super first is what puts "refresh own" after the three sub-controller
				// refreshes in the log.
				super.refreshFields();
				log.add("refresh own");
			}
		};
		c.declareSubController(new Sub<>("a", false, log));
		Sub<Object> b = c.declareSubController(new Sub<>("b", true, log));
		Sub<Object> d = c.declareSubController(new Sub<>("d", true, log));
		ActionExecuter executer = action -> {};
		// Subject and executer are set after the sub-controllers are declared, so the assertions
		// below show that these setters reach sub-controllers that already exist.
		c.setSubject("subject");
		c.setActionExecuter(executer);
		assertSame("subject", b.getSubject());
		assertSame(executer, d.getActionExecuter());
		assertSame("subject", c.getSubject());
		assertSame(executer, c.getActionExecuter());
		c.refreshFields();
		// Trace: a returns false, so the compound goes on to b; b returns true, so the compound
		// returns true and d is never asked, which is why the log has no "update d".
		assertTrue(c.updateModel(new IField() {}));
		assertEquals("[refresh a, refresh b, refresh d, refresh own, update a, update b]", log.toString());
	}
}
