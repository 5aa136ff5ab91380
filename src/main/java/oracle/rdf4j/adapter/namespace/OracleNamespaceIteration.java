package oracle.rdf4j.adapter.namespace;

import java.util.Iterator;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.IteratorIteration;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.sail.SailException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is an iterator over prefixes and their associated namespaces.
 *
 */
public class OracleNamespaceIteration extends IteratorIteration<Namespace, SailException>
        implements CloseableIteration<Namespace, SailException> {

    private static final Logger log = LoggerFactory.getLogger(OracleNamespaceIteration.class);

    /**
     * Creates a new OracleNamespaceIteration that is initialised with an iterator.
     *
     * @param iter - an iterator
     */
    public OracleNamespaceIteration(Iterator<? extends Namespace> iter) {
        // The given iterator is used as is. close() releases nothing, so whatever owns the
        // iterator's source stays responsible for it.
        super(iter);
        log.debug("Create OracleNamespaceIteration");
    }

    /**
     * Does nothing; the iteration holds no resources to release.
     */
    @Override
    public void close() throws SailException {
    }

}
