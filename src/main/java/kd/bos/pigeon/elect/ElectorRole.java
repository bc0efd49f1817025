/*
 * The roles a result can name; Elector sends only SLAVE or CANDIDATE.
 */
package kd.bos.pigeon.elect;

/**
 * The role of an instance in the election.
 */
public enum ElectorRole {
    CANDIDATE, MASTER, SLAVE
}
