package elnonix;

/**
 * One unit of a run: its [name] (the key that source and unit paths use), the [path] it is shown
 * under, and its [description], the flow's DSL text.
 */
public record UnitSpec(String name, String path, String description) {
    public UnitSpec(ProjectContext context) {
        this(context.getKey(), context.getLabel(), context.getText());
    }
}
