/**
 * Linked-list node holding a handler run when property name is written.
 */
class PropertyHook
{
  String name;
  FunctionValue handler;
  ScriptObject value;
  PropertyHook next;
}
