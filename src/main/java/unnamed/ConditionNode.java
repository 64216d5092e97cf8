/*
 * Binary comparison node in a condition tree read from a byte stream. handle reads a left operand,
 * an operator code and a right operand, and readNode builds each operand recursively, either as
 * another ConditionNode or as a leaf Condition. evaluate maps codes 0 to 7 to ==, !=, <, <=, >,
 * >=, both-positive and either-positive tests on the operands' results, returning 1 or 0. Any
 * other code yields 0.
 */
package unnamed;

public final class ConditionNode implements Handler {
	private Handler left;
	private Handler right;
	private int op;

	/**
	 * The reads must follow stream order: the whole left subtree, then the 16-bit operator, then
	 * the whole right subtree.
	 */
	public final void handle(ByteReader data) {
		left = ConditionNode.readNode(data);
		this.op = data.readShort();
		right = ConditionNode.readNode(data);
	}

	public final int evaluate() {
		switch (op) {
			case 0:
				return isEqual() != 0 ? 1 : 0;
			case 1:
				return isNotEqual() != 0 ? 1 : 0;
			case 2:
				return isLess() != 0 ? 1 : 0;
			case 3:
				return isLessOrEqual() != 0 ? 1 : 0;
			case 4:
				return isGreater() != 0 ? 1 : 0;
			case 5:
				return isGreaterOrEqual() != 0 ? 1 : 0;
			case 6:
				return bothPositive() != 0 ? 1 : 0;
			case 7:
				return notBothNonPositive() != 0 ? 1 : 0;
			default:
				return 0;
		}
	}

	// operand type 2 is a nested comparison, anything else a leaf condition
	private static Handler readNode(ByteReader data) {
		short type = data.readShort();
		Handler node =
				type == 2 ? (Handler) new ConditionNode() : (Handler) new Condition(type);
		node.handle(data);
		return node;
	}

	private int isEqual() {
		return left.evaluate() == right.evaluate() ? 1 : 0;
	}

	private int isNotEqual() {
		return left.evaluate() != right.evaluate() ? 1 : 0;
	}

	private int isLess() {
		return left.evaluate() < right.evaluate() ? 1 : 0;
	}

	private int isLessOrEqual() {
		return left.evaluate() <= right.evaluate() ? 1 : 0;
	}

	private int isGreater() {
		return left.evaluate() > right.evaluate() ? 1 : 0;
	}

	private int isGreaterOrEqual() {
		return left.evaluate() >= right.evaluate() ? 1 : 0;
	}

	/**
	 * With &&, right is not evaluated when left is not positive.
	 */
	private int bothPositive() {
		return (left.evaluate() > 0 && right.evaluate() > 0) ? 1 : 0;
	}

	/**
	 * With ||, right is not evaluated when left is already positive.
	 */
	private int notBothNonPositive() {
		return (left.evaluate() > 0 || right.evaluate() > 0) ? 1 : 0;
	}
}
