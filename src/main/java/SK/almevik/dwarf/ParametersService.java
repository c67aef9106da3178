package SK.almevik.dwarf;

/**
 * Base class of services that hold parameters for their siblings and the
 * services below them.
 * @see GenericService#getParameters()
 */
public class ParametersService extends GenericService {

    public ParametersService(String name) {
        super(name);
    }
}
