/*
 * Holds a single receive flag answering an RPC election result; it is only ever set, never read,
 * here.
 */
package kd.bos.pigeon.elect;

import java.io.Serializable;

/**
 * The answer to an election result sent by RPC.
 */
public class ElectorMServiceResponse implements Serializable {

    private boolean receive;

    public void setReceive(boolean receive) {
        this.receive = receive;
    }
}
