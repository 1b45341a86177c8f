/*
 * Adds nothing to TokenizerBase; every member it has is inherited.
 */
package CyleLia;

class ScriptTokenizer extends TokenizerBase {
}
