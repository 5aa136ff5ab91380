/*
 * Walks an RDF4J query algebra tree and gathers facts that a query generator can read afterwards:
 * the projected variable names and a comma-joined text of them, the plain variables used in ORDER
 * BY, whether a Slice node occurs, and the named graphs of the generator's dataset. Instances come
 * only from getInstance, which reads the dataset before any node is visited. Most meet methods log
 * the node and then descend through meetNode, which calls visitChildren and so sends each child
 * back into this visitor. Join, LeftJoin, Union, Compare and MathExpr visit their left argument,
 * then their right. Several node kinds (for example Avg, Sum, If, Coalesce, Service and Var) only
 * log, so nothing beneath them is visited. All collected state lives in the instance and keeps
 * growing for as long as nodes are visited.
 */
package oracle.rdf4j.adapter.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.Add;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.ArbitraryLengthPath;
import org.eclipse.rdf4j.query.algebra.Avg;
import org.eclipse.rdf4j.query.algebra.BNodeGenerator;
import org.eclipse.rdf4j.query.algebra.BinaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.BinaryValueOperator;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Bound;
import org.eclipse.rdf4j.query.algebra.Clear;
import org.eclipse.rdf4j.query.algebra.Coalesce;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.CompareAll;
import org.eclipse.rdf4j.query.algebra.CompareAny;
import org.eclipse.rdf4j.query.algebra.CompareSubQueryValueOperator;
import org.eclipse.rdf4j.query.algebra.Copy;
import org.eclipse.rdf4j.query.algebra.Count;
import org.eclipse.rdf4j.query.algebra.Create;
import org.eclipse.rdf4j.query.algebra.Datatype;
import org.eclipse.rdf4j.query.algebra.DeleteData;
import org.eclipse.rdf4j.query.algebra.DescribeOperator;
import org.eclipse.rdf4j.query.algebra.Difference;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.EmptySet;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.GroupConcat;
import org.eclipse.rdf4j.query.algebra.GroupElem;
import org.eclipse.rdf4j.query.algebra.IRIFunction;
import org.eclipse.rdf4j.query.algebra.If;
import org.eclipse.rdf4j.query.algebra.In;
import org.eclipse.rdf4j.query.algebra.InsertData;
import org.eclipse.rdf4j.query.algebra.Intersection;
import org.eclipse.rdf4j.query.algebra.IsBNode;
import org.eclipse.rdf4j.query.algebra.IsLiteral;
import org.eclipse.rdf4j.query.algebra.IsNumeric;
import org.eclipse.rdf4j.query.algebra.IsResource;
import org.eclipse.rdf4j.query.algebra.IsURI;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.Label;
import org.eclipse.rdf4j.query.algebra.Lang;
import org.eclipse.rdf4j.query.algebra.LangMatches;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.Like;
import org.eclipse.rdf4j.query.algebra.ListMemberOperator;
import org.eclipse.rdf4j.query.algebra.Load;
import org.eclipse.rdf4j.query.algebra.LocalName;
import org.eclipse.rdf4j.query.algebra.MathExpr;
import org.eclipse.rdf4j.query.algebra.Max;
import org.eclipse.rdf4j.query.algebra.Min;
import org.eclipse.rdf4j.query.algebra.Modify;
import org.eclipse.rdf4j.query.algebra.Move;
import org.eclipse.rdf4j.query.algebra.MultiProjection;
import org.eclipse.rdf4j.query.algebra.Namespace;
import org.eclipse.rdf4j.query.algebra.Not;
import org.eclipse.rdf4j.query.algebra.Or;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.OrderElem;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.ProjectionElemList;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.Reduced;
import org.eclipse.rdf4j.query.algebra.Regex;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.Sample;
import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Str;
import org.eclipse.rdf4j.query.algebra.SubQueryValueOperator;
import org.eclipse.rdf4j.query.algebra.Sum;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.UnaryValueOperator;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.ZeroLengthPath;
import org.eclipse.rdf4j.sail.SailException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleQueryModelVisitor<X extends Exception> implements QueryModelVisitor<X> {
	private static final Logger log = LoggerFactory.getLogger(OracleQueryModelVisitor.class);

	/**
	 * Static counter shared by every instance; it is raised once per construction and only shown
	 * in the debug log.
	 */
	private static int objectCount;
	private OracleQueryGenerator oqg;
	/**
	 * Set to true once any Slice node has been visited; the visitor never sets it back to false.
	 */
	private boolean hasSlice;
	/**
	 * Distinct variables from the first ProjectionElemList visited, in the order they were first
	 * seen.
	 */
	private List<Var> topProjectionVariables;
	/**
	 * False until the first ProjectionElemList has been fully handled; after that, later lists
	 * only feed allProjectionVariables and elementList.
	 */
	private boolean topProjectionElemListProcessed;

	/**
	 * Distinct variables from every ProjectionElemList visited, outer and nested alike.
	 */
	private List<Var> allProjectionVariables;

	/**
	 * Comma-separated normalized target names from every projection list, duplicates kept, e.g.
	 * "s,o" after projecting ?s and ?o.
	 */
	StringBuilder elementList = null;

	/**
	 * Filled in step with topProjectionVariables, but setTopProjectionVariablesList can replace
	 * it, after which the two lists can differ.
	 */
	private List<Var> topProjectionVariablesList = null;

	/**
	 * Stays null when the generator has no dataset; otherwise it holds whatever the dataset
	 * returns for its named graphs.
	 */
	private Set<IRI> namedGraphsSet=null;

	/**
	 * Filled only by meet(Order); it is never de-duplicated, so a variable that appears in two
	 * order elements is listed twice.
	 */
	private ArrayList<Var> orderVariablesList = null;

	ArrayList<String> bindingVarForConstants = new ArrayList<String>();

	HashSet<String> setVarsUsedInTriple = new HashSet<String>();

	HashMap<String, String> mapAppTabCtxColEqJoin = new HashMap<String, String>();

	HashMap<String, String> mapCtxVarsUsed = new HashMap<String, String>();

	List<HashMap<String, ArrayList<String>>> listMapSrcToTarget = new ArrayList<HashMap<String, ArrayList<String>>>();

	HashSet<Object> block = new HashSet<>();
	HashSet<Object> allowedLiteral = new HashSet<>();

	public static final String APPTAB_ALIAS = "AT";

	public static final String SEM_MATCH_ALIAS = "SM";

	public static final String ORA_BIND_VAR_PRE = "ORABV_";

	/**
	 * Private so that callers must go through getInstance, which also loads the dataset graphs; a
	 * null generator fails at once with a NullPointerException.
	 */
	private OracleQueryModelVisitor(OracleQueryGenerator oQueryGen) {
		Objects.requireNonNull(oQueryGen, "OracleQueryGenerator cannot be null");
		objectCount++;
		log.debug("OracleQueryModelVisitor: A new instance created # {}", Integer.toString(objectCount));
		oqg = oQueryGen;
		elementList = new StringBuilder();
		topProjectionVariablesList = new ArrayList<Var>();
		topProjectionVariables = new ArrayList<Var>();
		allProjectionVariables = new ArrayList<Var>();
		orderVariablesList = new ArrayList<Var>();
	}

	/**
	 * The exception type is fixed to SailException here. processFromAndFromNamed must run before
	 * traversal, because isNamedGraphSpecified reads the field that it sets.
	 */
	public static OracleQueryModelVisitor<SailException> getInstance(OracleQueryGenerator oQueryGen) {
		OracleQueryModelVisitor<SailException> oqmv = new OracleQueryModelVisitor<SailException>(oQueryGen);
		//process from and from named
		oqmv.processFromAndFromNamed();
		return oqmv;
	}

	/**
	 * Process From and From Named and set values to member variables for processing
	 */
	private void processFromAndFromNamed() {
		Set<IRI> defaultGraphsSet = null;
		log.debug("Start process from and from named");
		//update defaultGraph and namedGraph
		Dataset ds = oqg.getDataset();
		// Cleared first, so a dataset that is missing or has no named graphs leaves
		// isNamedGraphSpecified returning false.
		namedGraphsSet = null;
		if (ds == null) {
			log.debug("Datasource is empty no action required.");
			return;
		}
		// The default graphs are read only to be logged; they are not stored in any field.
		defaultGraphsSet = ds.getDefaultGraphs();
		namedGraphsSet = ds.getNamedGraphs();

		if (log.isDebugEnabled()) {
			if (defaultGraphsSet != null)
				log.debug("Default graphs not null. size: {}", Integer.toString(defaultGraphsSet.size()));
			else
				log.debug("Default graphs is null.");

			if (namedGraphsSet != null)
				log.debug("Named graphs not null. size: {}", Integer.toString(namedGraphsSet.size()));
			else log.debug("Named graphs null.");
			log.debug("Process from and from named completed");
		}
	}

	@Override
	public void meet(QueryRoot node) throws X {
		log.debug("meet: QueryRoot: {}", getLogString(node));

		meetNode(node);
	}

	/**
	 * Lets callers log a node without checking it for null first.
	 */
	private Object getLogString(QueryModelNode node) {

		return (node != null) ? node.toString() : "null";
	}

	//==========  Manipulation ======================================================//
	@Override
	public void meet(Add add) throws X {
	}

	@Override
	public void meet(And node) throws X {
		log.debug("meet: And = {}", getLogString(node));

		meetBinaryValueOperator(node);
	}

	@Override
	public void meet(ArbitraryLengthPath node) throws X {
		log.debug("meet: ArbitraryLengthPath = {}", getLogString(node));
	}

	@Override
	public void meet(Avg node) throws X {
		log.debug("meet: Avg = {}", getLogString(node));
	}

	@Override
	public void meet(BindingSetAssignment node) throws X {
		log.debug("meet: BindingSetAssignment = {}", getLogString(node));
	}

	@Override
	public void meet(BNodeGenerator node) throws X {
		log.debug("meet: BNodeGenerator: {}", getLogString(node));

		meetNode(node);
	}

	@Override
	public void meet(Bound node) throws X {
		log.debug("meet: Bound = {}", getLogString(node));

		meetNode(node);
	}

	@Override
	public void meet(Clear clear) throws X {
		log.debug("meet: Clear = {}", clear.toString());
	}

	@Override
	public void meet(Coalesce node) throws X {
		log.debug("meet: Coalesce = {}", getLogString(node));
	}

	@Override
	public void meet(Compare node) throws X {
		log.debug("meet: Compare: {}", getLogString(node));
		if (node != null) {
			ValueExpr teLeft = node.getLeftArg();
			ValueExpr teRight = node.getRightArg();

			if (teLeft != null)
				teLeft.visit(this);

			if (teRight != null)
				teRight.visit(this);
		}
	}

	@Override
	public void meet(CompareAll node) throws X {
		log.debug("meet: CompareAll: {}", getLogString(node));
		meetCompareSubQueryValueOperator(node);
	}

	@Override
	public void meet(CompareAny node) throws X {
		log.debug("meet: CompareAny: {}", getLogString(node));
		meetCompareSubQueryValueOperator(node);
	}

	@Override
	public void meet(DescribeOperator node) throws X {
	}

	@Override
	public void meet(Copy copy) throws X {
	}

	@Override
	public void meet(Count node) throws X {
		log.debug("meet: Count: {}", getLogString(node));
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(Create create) throws X {
	}

	@Override
	public void meet(Datatype node) throws X {
		log.debug("meet: Datatype: {}", getLogString(node));
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(DeleteData deleteData) throws X {
	}

	@Override
	public void meet(Difference node) throws X {
		log.debug("meet: Difference: ", getLogString(node));
		meetBinaryTupleOperator(node);
	}

	@Override
	public void meet(Distinct node) throws X {
		log.debug("meet: Distinct: {}", getLogString(node));
		meetUnaryTupleOperator(node);
	}

	@Override
	public void meet(EmptySet node) throws X {
		log.debug("meet: EmptySet: {}", getLogString(node));
		meetNode(node);
	}

	@Override
	public void meet(Exists node) throws X {
		log.debug("meet: Exists: {}", getLogString(node));
		meetSubQueryValueOperator(node);
	}

	/**
	 * Shared by Exists and, through meetCompareSubQueryValueOperator, by In, CompareAll and
	 * CompareAny, so all of them descend into their subquery through meetNode.
	 */
	protected void meetSubQueryValueOperator(SubQueryValueOperator node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(Extension node) throws X {
		log.debug("meet: Extension: {}", getLogString(node));
		meetUnaryTupleOperator(node);
	}

	@Override
	public void meet(ExtensionElem node) throws X {
		log.debug("meet: ExtensionElem = {}, name = {}, value expr = {}", getLogString(node), node.getName(), node.getExpr());

		meetNode(node);
	}

	@Override
	public void meet(Filter node) throws X {
		log.debug("meet: Filter = {}", getLogString(node));
		meetUnaryTupleOperator(node);
	}

	@Override
	public void meet(FunctionCall node) throws X {
		log.debug("meet: FunctionCall: {}", getLogString(node));
		meetNode(node);
	}

	@Override
	public void meet(Group node) throws X {
		log.debug("meet: Group: {}", getLogString(node));
		meetUnaryTupleOperator(node);
	}

	@Override
	public void meet(GroupConcat node) throws X {
		log.debug("meet: GroupConcat: {}", getLogString(node));
	}

	@Override
	public void meet(GroupElem node) throws X {
		log.debug("meet: GroupElem: {}", getLogString(node));
		meetNode(node);
	}

	@Override
	public void meet(If node) throws X {
		log.debug("meet: If: {}", getLogString(node));
	}

	@Override
	public void meet(In node) throws X {
		log.debug("meet: In: {}", getLogString(node));
		meetCompareSubQueryValueOperator(node);
	}

	protected void meetCompareSubQueryValueOperator(CompareSubQueryValueOperator node) throws X {
		log.debug("meet: CompareSubQueryValueOperator: {}", getLogString(node));
		meetSubQueryValueOperator(node);
	}

	@Override
	public void meet(InsertData insertData) throws X {
		log.debug("meet: InsertData: {}", insertData.toString());
	}

	@Override
	public void meet(Intersection node) throws X {
		log.debug("meet: Intersection: {}", getLogString(node));
		meetBinaryTupleOperator(node);
	}

	protected void meetBinaryTupleOperator(BinaryTupleOperator node) throws X {
		log.debug("meet: BinaryTupleOperator: {}", getLogString(node));

		meetNode(node);
	}

	@Override
	public void meet(IRIFunction node) throws X {
		log.debug("meet: IRIFunction: {}", getLogString(node));
	}

	@Override
	public void meet(IsBNode node) throws X {
		log.debug("meet: IsBNode : {}", getLogString(node));
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(IsLiteral node) throws X {
		log.debug("meet: IsLiteral : {}", getLogString(node));
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(IsNumeric node) throws X {
		log.debug("meet: IsNumeric : {}", getLogString(node));
	}

	@Override
	public void meet(IsResource node) throws X {
		log.debug("meet: IsResource : {}", getLogString(node));
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(IsURI node) throws X {
		log.debug("meet: IsURI : {}" + getLogString(node));
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(Join node) throws X {
		log.debug("meet: Join : {}", getLogString(node));

		if (node != null) {
			TupleExpr teLeft = node.getLeftArg();
			TupleExpr teRight = node.getRightArg();

			if (teLeft != null)
				teLeft.visit(this);

			if (teRight != null)
				teRight.visit(this);
		}
	}

	@Override
	public void meet(Label node) throws X {
		log.debug("meet: Label: {}", getLogString(node));
		meetUnaryValueOperator(node);
	}

	protected void meetUnaryValueOperator(UnaryValueOperator node) throws X {
		log.debug("meet: UnaryValueOperator: {}", getLogString(node));
		meetNode(node);
	}

	@Override
	public void meet(Lang node) throws X {
		log.debug("meet: Lang: {}", getLogString(node));
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(LangMatches node) throws X {
		log.debug("meet: LangMatches: {}", getLogString(node));
		meetBinaryValueOperator(node);
	}

	protected void meetBinaryValueOperator(BinaryValueOperator node) throws X {
		log.debug("meet: BinaryValueOperator: {}", getLogString(node));
		meetNode(node);
	}

	@Override
	public void meet(LeftJoin node) throws X {
		log.debug("meet: LeftJoin : {}", getLogString(node));
		if (node != null) {
			TupleExpr teLeft = node.getLeftArg();
			TupleExpr teRight = node.getRightArg();

			if (teLeft != null)
				teLeft.visit(this);

			if (teRight != null)
				teRight.visit(this);
		}
	}

	@Override
	public void meet(Like node) throws X {
		log.debug("meet: Like : {}", getLogString(node));
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(Load load) throws X {
		log.debug("meet: Load : {}", load.toString());

	}

	@Override
	public void meet(LocalName node) throws X {
		log.debug("meet: LocalName : {}", getLogString(node));
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(MathExpr node) throws X {
		log.debug("meet: MathExpr : {}", getLogString(node));
		if (node != null) {
			QueryModelNode teLeft = node.getLeftArg();
			QueryModelNode teRight = node.getRightArg();

			if (teLeft != null)
				teLeft.visit(this);

			if (teRight != null)
				teRight.visit(this);
		}
	}

	@Override
	public void meet(Max node) throws X {
		log.debug("meet: Max : {}", getLogString(node));
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(Min node) throws X {
		log.debug("meet: Min : {}", getLogString(node));
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(Modify modify) throws X {
		log.debug("meet: Modify : {}", modify.toString());
	}

	@Override
	public void meet(Move move) throws X {
		log.debug("meet: Move : {}", move.toString());

	}

	@Override
	public void meet(MultiProjection node) throws X {
		log.debug("meet: MultiProjection : {}", getLogString(node));
		meetUnaryTupleOperator(node);
	}

	@Override
	public void meet(Namespace node) throws X {
		log.debug("meet: Namespace = {}", getLogString(node));
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(Not node) throws X {
		log.debug("meet: Not : {}", getLogString(node));
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(Or node) throws X {
		log.debug("meet: Or : {}", getLogString(node));
		meetBinaryValueOperator(node);
	}

	@Override
	public void meet(Order node) throws X {
		log.debug("meet: Order : {}", getLogString(node));
		if (node != null) {
			for (int i = 0; i < node.getElements().size(); i++) {
				OrderElem oe = node.getElements().get(i);
				ValueExpr ve = oe.getExpr();
				if (ve instanceof Var) {
					orderVariablesList.add((Var) ve);
				}
			}
			// Called after the order variables are recorded, so any Order node nested below
			// appends its variables after this one's.
			meetUnaryTupleOperator(node);
		}

	}

	@Override
	public void meet(OrderElem node) throws X {
		log.debug("meet: OrderElem : {}", getLogString(node));
		meetNode(node);
	}

	@Override
	public void meet(Projection node) throws X {
		log.debug("meet: Projection: {}", getLogString(node));
		meetUnaryTupleOperator(node);
	}

	@Override
	public void meet(ProjectionElem node) throws X {
		log.debug("meet: ProjectionElem: {}", getLogString(node));
		meetNode(node);
	}

	@Override
	public void meet(ProjectionElemList node) throws X {
		log.debug("meet: ProjectionElemList: {}", getLogString(node));
		if (node != null) {
			Set<String> t = node.getTargetNames();
			log.debug("Node Target Name: {}", t.toString());
			List<ProjectionElem> elements = node.getElements();
			int iCount = 0;

			for (ProjectionElem elem : elements) {
				// The comma is written before the duplicate check below. Because of that,
				// elementList keeps every element, duplicates included, while the variable lists
				// do not. A later projection list continues after a comma too.
				if (++iCount > 1 || elementList.length() > 0) {
					//add comma before each element
					elementList.append(",");
				}
				// The target name is used rather than the source name, so a variable renamed with
				// AS is recorded under its new name.
				String normalizedName = normalizeAnonyVarName(elem.getTargetName());
				log.debug("meet: ProjectionElemList map source name {} => {}", elem.getSourceName(), normalizedName);
				elementList.append(normalizedName);

				Var varNorm = new Var(normalizedName);

				//only the first (outermost) projection list feeds the top-level variables; skip duplicates
				if (!this.topProjectionElemListProcessed) {
					// Var objects built from the same name compare equal, so this check drops
					// repeated names. The continue also skips the allProjectionVariables step,
					// which already holds any name that is in the top list.
					if (topProjectionVariables.contains(varNorm)) {
						log.debug("meet: ProjectionElemList: hit this var before");
						continue;
					}
					topProjectionVariables.add(varNorm);
					topProjectionVariablesList.add(varNorm);
				}

				//collect variables from every projection level, skipping duplicates
				if (this.allProjectionVariables.contains(varNorm)) {
					log.debug("meet: ProjectionElemList: hit this var before");
					continue;
				}
				this.allProjectionVariables.add(varNorm);
			}
			log.debug("meet: ProjectionElemList = {}", elementList.toString());
			log.debug("meet: Projection Variables List size = {}", topProjectionVariablesList.size());
			// Descends into the ProjectionElem children before the flag below is set, so the whole
			// of the first list counts as top-level.
			meetNode(node);

			//update processed
			this.topProjectionElemListProcessed = true;
		}
	}

	/**
	 * Removes every hyphen, so "a-b-c" becomes "abc". Two names that differ only by hyphens
	 * therefore become the same variable and are treated as duplicates.
	 */
	private String normalizeAnonyVarName(String sourceName) {
		return sourceName.replace("-", "");
	}

	@Override
	public void meet(Reduced node) throws X {
		log.debug("meet: Reduced: {}", getLogString(node));
		meetUnaryTupleOperator(node);
	}

	@Override
	public void meet(Regex node) throws X {
		log.debug("meet: Regex = {}", getLogString(node));

		meetBinaryValueOperator(node);
	}

	@Override
	public void meet(SameTerm node) throws X {
		log.debug("meet: SameTerm: {}", getLogString(node));
		meetBinaryValueOperator(node);
	}

	@Override
	public void meet(Sample node) throws X {
		log.debug("meet: Sample: {}", getLogString(node));
	}

	@Override
	public void meet(Service node) throws X {
		log.debug("meet: Service: {}", getLogString(node));
	}

	@Override
	public void meet(SingletonSet node) throws X {
		log.debug("meet: SingletonSet: {}", getLogString(node));
		meetNode(node);
	}

	@Override
	public void meet(Slice node) throws X {
		log.debug("meet: Slice: {}", getLogString(node));
		meetUnaryTupleOperator(node);
		this.setHasSlice(true);
	}

	@Override
	public void meet(StatementPattern node) throws X {
		log.debug("meet: StatementPattern");
		meetNode(node);
	}

	/**
	 * True whenever a dataset was present and returned a non-null named-graph set, even one with
	 * no entries.
	 */
	boolean isNamedGraphSpecified() {
		return getNamedGraph() != null;
	}

	private Set<IRI> getNamedGraph() {
		return namedGraphsSet;
	}

	@Override
	public void meet(Str node) throws X {
		log.debug("meet: Str: {}", getLogString(node));
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(Sum node) throws X {
		log.debug("meet: Sum: {}", getLogString(node));
	}

	@Override
	public void meet(Union node) throws X {
		log.debug("meet: Union node: {}", getLogString(node));

		if (node != null) {
			TupleExpr teLeft = node.getLeftArg();
			TupleExpr teRight = node.getRightArg();

			if (teLeft != null)
				teLeft.visit(this);

			if (teRight != null)
				teRight.visit(this);
		}
	}

	@Override
	public void meet(ValueConstant node) throws X {
		log.debug("meet: ValueConstant: {}", getLogString(node));
	}

	@Override
	public void meet(ListMemberOperator node) throws X {
		log.debug("meet: ListMemberOperator: {}", getLogString(node));
	}

	@Override
	public void meet(Var node) throws X {
		log.debug("meet: Var: {}", getLogString(node));
	}

	@Override
	public void meet(ZeroLengthPath node) throws X {
		log.debug("meet: ZeroLengthPath: {}", getLogString(node));
	}

	@Override
	public void meetOther(QueryModelNode node) throws X {
		log.debug("meet: QueryModelNode: {}", getLogString(node));
		// Fall-back: dynamic dispatch to a more specific meet() method
		// for all unknown node types
		if (node instanceof UnaryTupleOperator) {
			meetUnaryTupleOperator((UnaryTupleOperator) node);
		} else if (node instanceof BinaryTupleOperator) {
			meetBinaryTupleOperator((BinaryTupleOperator) node);
		} else if (node instanceof CompareSubQueryValueOperator) {
			meetCompareSubQueryValueOperator((CompareSubQueryValueOperator) node);
		} else if (node instanceof SubQueryValueOperator) {
			meetSubQueryValueOperator((SubQueryValueOperator) node);
		} else if (node instanceof UnaryValueOperator) {
			meetUnaryValueOperator((UnaryValueOperator) node);
		} else if (node instanceof BinaryValueOperator) {
			meetBinaryValueOperator((BinaryValueOperator) node);
		} else {
			meetNode(node);
		}
	}

	private void setHasSlice(boolean b) {
		hasSlice = b;

	}

	public boolean getHasSlice() {
		return hasSlice;
	}

	private void meetUnaryTupleOperator(UnaryTupleOperator node) throws X {
		log.debug("meet: UnaryTupleOperator = {}", getLogString(node));
		meetNode(node);
	}

	/**
	 * Every descending handler ends up here. visitChildren calls the child's visit, which comes
	 * back to the matching meet method of this visitor, so recursion goes through the whole
	 * subtree. A null node is ignored.
	 */
	protected void meetNode(QueryModelNode node) throws X {
		log.debug("meet: QueryModelNode = {}", getLogString(node));
		if (node != null)
			node.visitChildren(this);
	}

	/**
	 * Returns the live internal list rather than a copy, so changes made by the caller or by later
	 * traversal are visible to both sides.
	 */
	public List<Var> getTopProjectionVariables() {
		return topProjectionVariables;
	}

	public List<Var> getTopProjectionVariablesList() {
		return topProjectionVariablesList;
	}

	/**
	 * Replaces the list object that later ProjectionElemList visits append to;
	 * topProjectionVariables keeps its own list and is not affected.
	 */
	public void setTopProjectionVariablesList(ArrayList<Var> projectionVariablesList) {
		this.topProjectionVariablesList = projectionVariablesList;

	}

	/**
	 * Returns the live list, in the order of the elements of each Order node visited.
	 */
	public ArrayList<Var> getOrderVariablesList() {
		return this.orderVariablesList;
	}

	/**
	 * Returns the live list of distinct variables from every projection level visited.
	 */
	public List<Var> getAllProjectionVariables() {
		return allProjectionVariables;
	}

}
