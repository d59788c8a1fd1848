/*
 * One entry of a menu node (MenuScreen): its kind, its command code, the index of its label in the
 * text table, and the menu that it opens, if any.
 */
public final class MenuItem
{
        private int type = -1;
        private int code = -1;
        private int label = -1;
        private MenuScreen target = null;

        public final int getType()
        {
                return this.type;
        }

        public final void setType(int type)
        {
                this.type = type;
        }

        public final int getCode()
        {
                return this.code;
        }

        public final void setCode(int code)
        {
                this.code = code;
        }

        public final int getLabel()
        {
                return this.label;
        }

        public final void setLabel(int label)
        {
                this.label = label;
        }

        public final MenuScreen getTarget()
        {
                return this.target;
        }

        public final void setTarget(MenuScreen target)
        {
                this.target = target;
        }

        public final void release()
        {
                this.target = null;
        }
}
